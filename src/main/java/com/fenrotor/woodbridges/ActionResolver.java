/*
 * Declares the calls for showing short, long or timed toast messages, an alert box with title,
 * message and button text, and opening a URI.
 */
package com.fenrotor.woodbridges;

public interface ActionResolver 
{
	public void showShortToast(final CharSequence text); 
	public void showLongToast(final CharSequence text);  
	public void showToast(final CharSequence text, final int duration);
	public void showAlertBox(final String alertBoxTitle, final String alertBoxMessage, final String alertBoxButtonText);
	public void openUri(final String uriString);
}
