package com.renralin.util.net;

/* 占位符 */
public class Placeholder
{
}
