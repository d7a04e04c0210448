package com.synerio.library.data.model;

public class Operator {
    private final String name;
    private final String code;

    public Operator(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
