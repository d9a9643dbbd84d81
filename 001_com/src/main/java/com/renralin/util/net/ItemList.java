/*
 * Holds a public, mutable list of song entries, each with image, name, author, count and url.
 */
package com.renralin.util.net;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class ItemList
{
	public ArrayList<Item> items;
	
	public ItemList()
	{
		items=new ArrayList<Item>();
	}
	
	public static class Item
	{
		public Bitmap image;
		public String name;
		public String author;
		public int count;
		public String url;
	}
}
