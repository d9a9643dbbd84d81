/*
 * Wraps one text string, which stays null until something assigns it.
 */
package com.renralin.util.net;

/* 标签 */
public class Label
{
	public String text = null;
}
