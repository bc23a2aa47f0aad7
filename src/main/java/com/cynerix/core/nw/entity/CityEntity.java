package com.cynerix.core.nw.entity;

import java.io.Serializable;

/**
 * 行政区划或地址：编码和名称
 */
public class CityEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
