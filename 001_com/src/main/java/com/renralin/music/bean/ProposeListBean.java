/*
 * Wraps a list of ProposeBean entries in a public tags field.
 */
package com.renralin.music.bean;

import java.util.List;

public class ProposeListBean {
    public List<ProposeBean> tags;
}
