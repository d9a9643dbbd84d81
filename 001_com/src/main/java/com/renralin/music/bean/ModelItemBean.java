/*
 * Pairs a model string with an isSelect flag, both set at construction.
 */
package com.renralin.music.bean;

public class ModelItemBean {

    public String model;

    public boolean isSelect;


    public ModelItemBean(String model, boolean isSelect) {
        this.model = model;
        this.isSelect = isSelect;
    }
}
