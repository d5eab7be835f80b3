// PLACEHOLDER until branch uc lands
package com.ea.nfsmw2;

import javax.microedition.midlet.MIDlet;

public class MonkeyApp
{
	public static MonkeyApp instance;

	public MonkeyApp(MIDlet m)
	{
		instance = this;
	}

	public void start() {}
}
