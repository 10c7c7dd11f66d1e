/*
 * Stand-in for the video SDK's chat resources, which no registry serves: the downloader needs
 * none of them, so there is nothing to load.
 */
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource
{
	public static void initChatResource(Context context)
	{
	}
}
