/*
 * Serializable code-and-message result. toBaseBean copies code into status and msg into message of
 * a fresh BaseBean.
 */
package com.renralin.music.bean;

import java.io.Serializable;

public class VoidBean implements Serializable {

    public int code;
    public String msg;


    public BaseBean toBaseBean(){

        BaseBean bean = new BaseBean();
        bean.status = code;
        bean.message = msg;
        return bean;
    }
}
