/*
 * A code and name pair for a region or address, filled from JSON. No accessors are defined here.
 */
package com.cynerix.core.nw.entity;

import java.io.Serializable;

/**
 * 行政区划或地址：编码和名称
 */
public class CityEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String code;
    private String name;
}
