package com.synerio.library.data.model;

import com.synerio.library.utils.MapUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * One top-up of the history, read from the server's map.
 */
public class Recarga {
    private Date creation_date;
    private String number;
    private String name;
    private String cupon;
    private String result;
    private boolean nauta;
    private Double value;
    private Double horas;
    private String currency;

    public Recarga(Map<String, Object> map) {
        try {
            creation_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(MapUtils.getString("creation_date", map));
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
        number = MapUtils.getString("number", map);
        name = MapUtils.getString("name", map);
        cupon = MapUtils.getString("cupon", map);
        result = MapUtils.getString("result", map);
        nauta = Boolean.parseBoolean(MapUtils.getString("nauta", map));
        value = MapUtils.getDouble("value", map);
        horas = MapUtils.getDouble("horas", map);
        currency = MapUtils.getString("currency", map);
    }

    public Date getCreation_date() {
        return creation_date;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getCupon() {
        return cupon;
    }

    public String getResult() {
        return result;
    }

    public boolean isNauta() {
        return nauta;
    }

    public Double getValue() {
        return value;
    }

    public Double getHoras() {
        return horas;
    }

    public String getCurrency() {
        return currency;
    }
}
