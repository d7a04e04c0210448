package com.synerio.library.data.model;

/**
 * A top-up order: the recipient and the chosen product.
 */
public class Order {
    private String name;
    private String mobile;
    private Integer top_up_value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public Integer getTop_up_value() {
        return top_up_value;
    }

    public void setTop_up_value(Integer top_up_value) {
        this.top_up_value = top_up_value;
    }
}
