/*
 * Wraps a list of unlock records on top of CommonEntity; the list starts empty and getData returns
 * that same live object.
 */
package com.cynerix.core.nw.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 开锁记录列表
 */
public class LockOpenRecordListEntity extends CommonEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * data数据
     */
    private List<LockOpenRecord> data = new ArrayList<LockOpenRecord>();

    public List<LockOpenRecord> getData() {
        return data;
    }

    public void setData(List<LockOpenRecord> data) {
        this.data = data;
    }
}
