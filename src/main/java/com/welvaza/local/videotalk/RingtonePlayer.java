package com.welvaza.local.videotalk;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

public class RingtonePlayer
{
	private static MediaPlayer player = null;
	/**
	 * Must run before startPlayer; until it does, start and stop do nothing. A failure is only
	 * printed, and start and stop then do nothing. The previous player is released.
	 */
	public static void initPlayer(Context context)
	{
		if(player != null)
		{
			player.release();
		}
		try
		{
			player = new MediaPlayer();
			player.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			player.setAudioStreamType(AudioManager.STREAM_RING);
			// Keeps ringing until stopPlayer is called.
			player.setLooping(true);
			player.prepare();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			player = null;
		}
	}
	
	public static void startPlayer()
	{
		if(player != null)
		{
			if(!player.isPlaying())
			{
				player.start();
			}
		}
	}
	
	public static void stopPlayer()
	{
		if(player != null)
		{
			if(player.isPlaying())
			{
				// A stopped MediaPlayer must be prepared again before it can start, so run
				// initPlayer before the next startPlayer.
				player.stop();
			}
		}
	}
}
