/*
 * Generic mutable pair of an int key k and a payload o of type T, with accessors and a toString
 * that lists both.
 */
package com.garlador.aviddev.gcm;

/**
 * App push message Pojo class 
 * 
 */
public class AppPushMessage<T> 
{	
	private int k;
	private T o;

	@Override
	public String toString()
	{
		return "AppPushMessage [k=" + k + ", o=" + o + "]";
	}

	public AppPushMessage(int k, T o )
	{
		this.k =k;
		this.o =o;
	}

	public int getK() {
		return k;
	}

	public T getO() {
		return o;
	}

	public void setK(int k) {
		this.k = k;
	}

	public void setO(T o) {
		this.o = o;
	}
}
