/*
 * Shows one article page, looked up by the category and page index passed in its arguments. It
 * shows the source, title, text, byline and a "Read more" link, plus the story image from
 * /ponu/content. Tapping the image opens the link in an external viewer for the Music category
 * when online, and otherwise opens the in-app preview. Links containing "eqbeats" can be streamed
 * through a MediaPlayer built on the first play tap. The play, pause and seek controls share that
 * player field. A self-posting runnable moves the seek bar every 100 ms until onDestroyView
 * releases the player and sets it to null.
 */
package com.obtanix.ponu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtanix.ponu.components.DynamicImageButton;
import com.obtanix.ponu.components.Story;
import com.obtanix.ponu.database.DatabaseHelper;
import com.obtanix.ponu.webview.PreviewWebView;

import java.io.File;
import java.io.IOException;

@SuppressLint("SetJavaScriptEnabled")
public class ArticleFragment extends Fragment implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener
{

	/**
	 * Both come from the arguments set by ArticleFragmentAdapter, and together they select the
	 * story from the database.
	 */
	private int mCurrentPage = 0;
	private int mCurrentCat = 0;

	/**
	 * The story link. It is used by the play and pause buttons, the image tap and the stream URL.
	 */
	private String currArticleURL;
	/**
	 * Image file name, relative to /ponu/content on external storage.
	 */
	private String imgName;

	private ProgressBar seekbarLoading;
	private ImageButton seekbarPlay;
	private ImageButton seekbarPause;
	private SeekBar seekbar;
	private WebView audioWebView;

	private MediaPlayer mediaPlayer;
	/**
	 * Lets the seek-complete listener tell the first seek (to 500 ms) apart from later ones.
	 */
	private boolean initialSeek = true;

	/**
	 * Reposts itself every 100 ms while a player exists. Setting mediaPlayer to null ends the loop
	 * at its next run.
	 */
	private Runnable updateSeekbar = new Runnable()
	{

		@Override
		public void run()
		{
			if (mediaPlayer != null) {
				seekbar.setProgress(mediaPlayer.getCurrentPosition());
				seekbar.postDelayed(updateSeekbar, 100);
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle data = getArguments(); // get position
		// Missing arguments fall back to page 0 and category 0.
		mCurrentPage = data.getInt("current_page", 0);
		mCurrentCat = data.getInt("category", 0);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.articlefragment, container, false);

		// May be null. The view then shows only the "no feed" title, and no image listener is
		// attached.
		Story story = DatabaseHelper.getInstance(getActivity()).getEachArticle(mCurrentCat, mCurrentPage);

		/******** AUDIO ********/
		audioWebView = (WebView) v.findViewById(R.id.audio_webview);
		seekbar = (SeekBar) v.findViewById(R.id.audio_seekbar);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser)
			{
				// This fires for the 100 ms setProgress updates too. Only a drag seeks: a seek's
				// completion starts playback, so seeking on every update would undo a pause.
				if (fromuser)
					mediaPlayer.seekTo(progress);
			}
		});

		seekbarPlay = (ImageButton) v.findViewById(R.id.audio_seekbar_play);
		seekbarPlay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Playback needs a connection, as isConnected judges it, and a link containing
				// "eqbeats". The first tap builds the player; later taps resume the existing one.
				if (isConnected() && currArticleURL.contains("eqbeats")) {
					seekbar.setVisibility(View.VISIBLE);
					seekbarPlay.setVisibility(View.GONE);
					seekbarPause.setVisibility(View.VISIBLE);

					// check mediaplayer
					if (mediaPlayer == null) {
						// For a link L the stream URL is "L/vorbis?stream=1".
						playMP3(currArticleURL + "/vorbis?stream=1");
					}
					else {
						mediaPlayer.start();
					}
				}
			}
		});

		seekbarPause = (ImageButton) v.findViewById(R.id.audio_seekbar_pause);
		seekbarPause.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (isConnected() && currArticleURL.contains("eqbeats")) {
					seekbar.setVisibility(View.VISIBLE);
					seekbarPlay.setVisibility(View.VISIBLE);
					seekbarPause.setVisibility(View.GONE);

					// check mediaplayer
					if (mediaPlayer != null) {
						// Pausing keeps the player, so the next play tap resumes from the same
						// position instead of rebuilding the stream.
						mediaPlayer.pause();
					}

				}
			}
		});

		seekbarLoading = (ProgressBar) v.findViewById(R.id.audio_seekbar_loading);

		/******************/

		TextView feedsource = (TextView) v.findViewById(R.id.articlesource);
		TextView feedtitle = (TextView) v.findViewById(R.id.articletitle);
		TextView feedtext = (TextView) v.findViewById(R.id.articletext);
		TextView feedinfo = (TextView) v.findViewById(R.id.articleinfo);
		TextView feedlink = (TextView) v.findViewById(R.id.articlereadmore);

		DynamicImageButton imagebutton = (DynamicImageButton) v.findViewById(R.id.articleimage);
		ImageView imagebuttonPlayIcon = (ImageView) v.findViewById(R.id.articleimage_play);
		
		WebView webview = (WebView) v.findViewById(R.id.articleWebView);

		if (story == null) {
			feedtitle.setText("Derp. No Feed Available");
		}
		else {

			currArticleURL = story.getLink();

			feedsource.setText(story.getSource());
			feedtitle.setText(story.getTitle());
			feedtext.setText(story.getContent());

			feedlink.setText(Html.fromHtml("<a href='myscheme://" + currArticleURL + "'>Read more.</a>"));
			feedlink.setMovementMethod(LinkMovementMethod.getInstance());

			feedinfo.setText(story.getAuthor() + " / " + story.getPubdate());

			File sdCard = Environment.getExternalStorageDirectory();

			imgName = story.getImgpath();
			// decodeFile returns null when the file is missing or undecodable, and the image view
			// is then left empty.
			Bitmap bitmap = BitmapFactory.decodeFile(sdCard.getAbsolutePath() + "/ponu/content/" + imgName);
			imagebutton.setImageBitmap(bitmap);

			// load webview differently based on category
			if (mCurrentCat == PonuActivity.MUSIC) {
				imagebuttonPlayIcon.setVisibility(View.VISIBLE);
				webview.setVisibility(View.GONE);
				imagebutton.setVisibility(View.VISIBLE);
			}
			else {
				webview.setVisibility(View.GONE);
			}

			imagebutton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

					// The Music category opens the link in an external viewer when online. Everything
					// else goes to the in-app preview.
					if (mCurrentCat == PonuActivity.MUSIC && isConnected()) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currArticleURL)));
					}
					else {
						Intent i = new Intent(getActivity(), PreviewWebView.class);
						i.putExtra("articleURL", currArticleURL);
						i.putExtra("imgURL", imgName);
						// When the "openImagesPreviewOnly" preference is on, the preview is told
						// it is offline whatever the network. Otherwise the flag mirrors
						// isConnected().
						boolean openImagesPreviewOnly = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("openImagesPreviewOnly", false);

						if (openImagesPreviewOnly) {
							i.putExtra("isConnected", 0);
						}
						else {
							if (isConnected()) {
								i.putExtra("isConnected", 1);
							}
							else {
								i.putExtra("isConnected", 0);
							}
						}
						startActivity(i);
					}

				}
			});

		}

		return v;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The page is paged out of reach or its screen closes: the stream stops, and with
		// mediaPlayer null the seek bar updates stop too.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaplayer)
	{
		// Start is guarded so a prepared callback cannot restart a player that is already playing.
		// The seek bar is then scaled to the track duration in milliseconds and the 100 ms updates
		// begin.
		if (!mediaPlayer.isPlaying()) {
			/** Called when media is ready to be played */
			mediaPlayer.start();

			seekbarPlay.setVisibility(View.GONE);
			seekbarPause.setVisibility(View.VISIBLE);

			seekbar.setProgress(0);
			seekbar.setMax(mediaPlayer.getDuration());
			seekbar.postDelayed(updateSeekbar, 100);

		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		// The player is kept after completion, so a later play tap calls start() on it, which
		// plays again from the beginning.
		seekbar.setProgress(0);
		seekbarPlay.setVisibility(View.VISIBLE);
		seekbarPause.setVisibility(View.GONE);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		/** Method which updates the SeekBar secondary progress by current song loading from URL position */
		if (mediaPlayer != null) {
			// percent is the buffered share, from 0 to 100, and the seek bar counts milliseconds.
			int buffered = (int) ((long) seekbar.getMax() * percent / 100);
			seekbar.setSecondaryProgress(buffered);

			// The spinner hides once everything is buffered or the buffer is ahead of the play
			// position. It shows when playback has caught up with the buffer.
			if (buffered >= seekbar.getMax()) {
				seekbarLoading.setVisibility(View.GONE);
			}
			else {
				if (buffered > seekbar.getProgress()) {
					seekbarLoading.setVisibility(View.GONE);
				}
				else {
					seekbarLoading.setVisibility(View.VISIBLE);
				}
			}

		}

	}

	private void playMP3(String link)
	{

		// A new player is built each call and assigned to the shared field used by the controls,
		// the callbacks and the seek bar runnable.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.reset();

		// play through the music audio stream
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		seekbarLoading.setVisibility(View.VISIBLE);

		try {
			mediaPlayer.setDataSource(link);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);

			// preparing the mediaplayer which buffers data from the source
			mediaPlayer.prepareAsync();

			// First completion (initialSeek set) seeks back to 0. Every later completion,
			// including that one and any user drag, starts playback.
			mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
			{

				@Override
				public void onSeekComplete(MediaPlayer mp)
				{
					if (initialSeek) {
						initialSeek = false;
						mediaPlayer.seekTo(0);
					}
					else {
						mediaPlayer.start();
					}

				}
			});

			// The flag is reset before the 500 ms seek, so its completion runs the initial branch
			// and the seek back to 0 follows.
			initialSeek = true;
			mediaPlayer.seekTo(500);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns true if any WIFI network is connected, or any MOBILE network is connected while the
	 * "wifiOnly" preference is off. With wifiOnly on and only mobile up, it returns false.
	 */
	public boolean isConnected()
	{

		boolean wifiOnly = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("wifiOnly", false);

		boolean wifi = false;
		boolean mobile = false;

		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
				if (ni.isConnected()) {
					wifi = true;
				}
			}
			if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
				if (ni.isConnected()) {
					if (wifiOnly) {
						mobile = false;
					}
					else {
						mobile = true;
					}
				}
			}
		}

		return wifi || mobile;

	}

}
