/*
 * Plays six looping siren sounds and lets the user save any of them as the default ringtone or
 * notification sound. onCreate builds one MediaPlayer per sound. It wires each play button to
 * start its player and light its LED, and each stop button to pause the player and turn the LED
 * off. onPause pauses whatever is playing, and onDestroy releases all six players. A long press on
 * a play button opens a two-item menu whose item id is that button's view id;
 * onContextItemSelected stores the choice in makeRingOrNotify and then calls saveas, which reads
 * that field to pick the folder, the media flags and the toast.
 */
package com.tm.sirensounds;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SirenActivity extends Activity {
	/**
	 * One looping player per siren, created in onCreate. The number in each player's name matches
	 * the play button, stop button, LED and sirenPlaying flag with the same number.
	 */
	MediaPlayer mpButton1;
	MediaPlayer mpButton2;
	MediaPlayer mpButton3;
	MediaPlayer mpButton4;
	MediaPlayer mpButton5;
	MediaPlayer mpButton6;
	/**
	 * Set to "yes" by the matching play button and never reset. A stop button therefore acts only
	 * after its siren has been started at least once.
	 */
	public String sirenPlaying1;
	public String sirenPlaying2;
	public String sirenPlaying3;
	public String sirenPlaying4;
	public String sirenPlaying5;
	public String sirenPlaying6;
	/**
	 * LED images showing each siren's state: led_blue after its play button, led_off after its
	 * stop button.
	 */
	ImageView led_1;
	ImageView led_2;
	ImageView led_3;
	ImageView led_4;
	ImageView led_5;
	ImageView led_6;
	/**
	 * Save mode chosen from the context menu: "ring", "notify", or empty before any choice. saveas
	 * reads it to pick the folder, the MediaStore flags and the toast.
	 */
	String makeRingOrNotify = "";
	
	/**
	 * Raw resources copied by saveas, in button order. Indexes 0 to 4 are the _ring variants, not
	 * the resources the players loop; index 5 is the same mashup resource that the sixth player
	 * uses.
	 */
	int[] soundArray = {R.raw.siren1_ring,R.raw.siren2_ring,R.raw.siren3_ring,R.raw.siren4_ring,R.raw.siren5_ring,R.raw.siren_mashup};

	/**
	 * Button labels, also used as saved file names and MediaStore titles; indexed like soundArray.
	 */
	String[] soundNames = {"Slow Siren","Fast Siren","Faster Siren","Hi-Lo Siren","Hi-Lo Siren 2","Siren Mashup"};
  
	@Override
	public void onResume() {
		super.onResume();
	}

  	// onStart
  	@Override
  	public void onStart(){
   		super.onStart();  
  	}
  
  	// onStop
   	@Override
   	public void onStop(){
   		super.onStop();
   	}
   	
   	/**
   	 * Pauses rather than stops, so each player keeps its position and a later start() resumes it.
   	 * The LEDs and sirenPlaying flags are left as they were.
   	 */
   	@Override
	public void onPause() {
    
		super.onPause();
			if(mpButton1.isPlaying()) {
	            mpButton1.pause();
			}
			if(mpButton2.isPlaying()) {
	            mpButton2.pause();

			}
			if(mpButton3.isPlaying()) {
	            mpButton3.pause();
			}
			if(mpButton4.isPlaying()) {
	            mpButton4.pause();
			}
			if(mpButton5.isPlaying()) {
	            mpButton5.pause();
			}
			if(mpButton6.isPlaying()) {
	            mpButton6.pause();
			}        
	    
	}

    // When called, create the sound buttons
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.siren_sounds);
        // The hardware volume keys then change the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Loads an inline HTML page whose only content is a remote script, so JavaScript has to be
        // enabled. The transparent background lets the layout show through where nothing is drawn.
        final WebView webview_ad = findViewById(R.id.webview);
  	    webview_ad.getSettings().setJavaScriptEnabled(true);
  	    webview_ad.setBackgroundColor(Color.TRANSPARENT);
  	    String html = "<html><body style='margin:0;padding:0;width:100%'><script type='text/javascript' src='https://ad.leadbolt.net/show_app_ad.js?section_id=YOUR_SECTION_ID'></script></body></html>"; 
	    webview_ad.loadData(html, "text/html", "utf-8"); 
       
    	led_1 = findViewById(R.id.led_1);
    	led_2 = findViewById(R.id.led_2);
    	led_3 = findViewById(R.id.led_3);
    	led_4 = findViewById(R.id.led_4);
    	led_5 = findViewById(R.id.led_5);
    	led_6 = findViewById(R.id.led_6);
    	
        // MediaPlayer.create returns a prepared player, so start() can be called directly on
        // click. Looping keeps the siren sounding until its stop button pauses it.
        mpButton1 = MediaPlayer.create(this, R.raw.siren1);
        mpButton1.setLooping(true);
        Button sirenButton1 = findViewById(R.id.btnSiren1);
        // A long press on this button opens the "Save as..." menu from onCreateContextMenu, which
        // carries this button's id as the item id.
        registerForContextMenu(sirenButton1);
        sirenButton1.setText(soundNames[0]);
        sirenButton1.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                sirenPlaying1 = "yes";
                // Calling start on a player that is already playing keeps it playing. On a paused
                // player, start resumes from where it stopped.
                mpButton1.start();
                led_1.setImageResource(R.drawable.led_blue);
            }
        });
        
        mpButton2 = MediaPlayer.create(this, R.raw.siren2);
        mpButton2.setLooping(true);
        Button sirenButton2 = findViewById(R.id.btnSiren2);
        registerForContextMenu(sirenButton2);
        sirenButton2.setText(soundNames[1]);
        sirenButton2.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                sirenPlaying2 = "yes";
                mpButton2.start();
                led_2.setImageResource(R.drawable.led_blue);
            }
        });
        
        mpButton3 = MediaPlayer.create(this, R.raw.siren3);
        mpButton3.setLooping(true);
        Button sirenButton3 = findViewById(R.id.btnSiren3);
        registerForContextMenu(sirenButton3);
        sirenButton3.setText(soundNames[2]);
        sirenButton3.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                sirenPlaying3 = "yes";
                mpButton3.start();
                led_3.setImageResource(R.drawable.led_blue);
            }
        });
        
        mpButton4 = MediaPlayer.create(this, R.raw.siren4);
        mpButton4.setLooping(true);
        Button sirenButton4 = findViewById(R.id.btnSiren4);
        registerForContextMenu(sirenButton4);
        sirenButton4.setText(soundNames[3]);
        sirenButton4.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                sirenPlaying4 = "yes";
                mpButton4.start();
                led_4.setImageResource(R.drawable.led_blue);
            }
        });
        
        mpButton5 = MediaPlayer.create(this, R.raw.siren5);
        mpButton5.setLooping(true);
        Button sirenButton5 = findViewById(R.id.btnSiren5);
        registerForContextMenu(sirenButton5);
        sirenButton5.setText(soundNames[4]);
        sirenButton5.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                sirenPlaying5 = "yes";
                mpButton5.start();
                led_5.setImageResource(R.drawable.led_blue);
            }
        });
        
        // The sixth player loops the same mashup resource that saveas copies for this button.
        mpButton6 = MediaPlayer.create(this, R.raw.siren_mashup);
        mpButton6.setLooping(true);
        Button sirenButton6 = findViewById(R.id.btnSiren6);
        registerForContextMenu(sirenButton6);
        sirenButton6.setText(soundNames[5]);
        sirenButton6.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                sirenPlaying6 = "yes";
                mpButton6.start();
                led_6.setImageResource(R.drawable.led_blue);
            }
        });
           
	    // Stop buttons pause rather than stop: a stopped MediaPlayer would need prepare() before
	    // start() could play it again.
	    Button stopButton1 = findViewById(R.id.btnStop1);
	    stopButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Calling equals on the literal tolerates a null flag, so pressing stop before
            	// play does nothing.
            	if ("yes".equals(sirenPlaying1)) {
            		mpButton1.pause();
            		led_1.setImageResource(R.drawable.led_off);
            	}
            }
         });
  
	    Button stopButton2 = findViewById(R.id.btnStop2);
	    stopButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	if ("yes".equals(sirenPlaying2)) {
            		mpButton2.pause();
            		led_2.setImageResource(R.drawable.led_off);
            	}
            }
         });
	    
	    Button stopButton3 = findViewById(R.id.btnStop3);
	    stopButton3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	if ("yes".equals(sirenPlaying3)) {
            		mpButton3.pause();
            		led_3.setImageResource(R.drawable.led_off);
            	}
            }
         });
	    
	    Button stopButton4 = findViewById(R.id.btnStop4);
	    stopButton4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	if ("yes".equals(sirenPlaying4)) {
            		mpButton4.pause();
            		led_4.setImageResource(R.drawable.led_off);
            	}
            }
         });
	    
	    Button stopButton5 = findViewById(R.id.btnStop5);
	    stopButton5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	if ("yes".equals(sirenPlaying5)) {
            		mpButton5.pause();
            		led_5.setImageResource(R.drawable.led_off);
            	}
            }
         });
	    
	    Button stopButton6 = findViewById(R.id.btnStop6);
	    stopButton6.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	if ("yes".equals(sirenPlaying6)) {
            		mpButton6.pause();
            		led_6.setImageResource(R.drawable.led_off);
            	}
            }
         });
       
    }
 // Method saveas
    public boolean saveas(int buttonId) {
    	int sound = buttonId;
    	String soundname = "";
		// buttonId is the long-pressed button's view id, and the switch maps it to one index
		// shared by soundArray and soundNames. For example, btnSiren4 gives index 3, raw
		// siren4_ring and the file name "Hi-Lo Siren.ogg". An id matching no case leaves sound
		// equal to the id itself and soundname empty.
		switch(buttonId){
	        case R.id.btnSiren1:
	        	sound = soundArray[0];
	        	soundname = soundNames[0];
	        break;
	        
	        case R.id.btnSiren2:
	        	sound = soundArray[1];
	        	soundname = soundNames[1];
	        break;
	        
	        case R.id.btnSiren3:
	        	sound = soundArray[2];
	        	soundname = soundNames[2];
	        break;
	        
	        case R.id.btnSiren4:
	        	sound = soundArray[3];
	        	soundname = soundNames[3];
	        break;
	        case R.id.btnSiren5:
	        	sound = soundArray[4];
	        	soundname = soundNames[4];
	        break;
	        case R.id.btnSiren6:
	        	sound = soundArray[5];
	        	soundname = soundNames[5];
	        break;
    	} 
		
		// The whole resource is copied into memory. The buffer is sized by available() and filled
		// with one read call. An IOException ends the save with false before anything is written.
		byte[] buffer = null;
		InputStream input = this.getBaseContext().getResources()
				.openRawResource(sound);
		try {
			int size = input.available();
			buffer = new byte[size];
			input.read(buffer);
			input.close(); 
		} catch (IOException e) {
			return false;
		}

		String filename;
		//get the name of the external directory on the sd card + that path for media files
		String extStor = Environment.getExternalStorageDirectory().getPath();
		// Ring mode targets media/audio/ringtones and notify mode targets
		// media/audio/notifications; any other value leaves media/audio. The == checks match
		// because makeRingOrNotify is only ever assigned these same string literals, which Java
		// interns.
		String path = extStor + "/media/audio/";
		if(makeRingOrNotify == "ring"){
			path = extStor + "/media/audio/ringtones/";
		}
		if(makeRingOrNotify == "notify"){
			path = extStor + "/media/audio/notifications/";
		}
		// For example, buttons 4 and 5 give "Hi-Lo Siren.ogg" and "Hi-Lo Siren 2.ogg". Saving a
		// sound again opens the same path, and FileOutputStream overwrites the earlier copy.
		filename = soundname + ".ogg";
	    
	    //full file path with file name
        FileOutputStream save;
		File newpath = new File(path);
		// mkdirs also creates missing parent folders. A folder that cannot be made shows up as
		// FileNotFoundException when the stream opens, and saveas returns false.
		if(!newpath.exists()){ //if the path doesn't exist yet we'll create it 
			newpath.mkdirs();
		}
		// The finally block closes the stream even when write or flush throws. An IOException from
		// close is caught by the same handler, which returns false.
		try {
			save = new FileOutputStream(path + filename);
			try {
				save.write(buffer);
				save.flush();
			} finally {
				save.close();
			}
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		
		//this will broadcast a message to activate the media scanner
		sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+path+filename)));
		//the sound has been saved at this point
		
		
		
	    File sampleFile = new File(path, filename); //create the path of the file we choose

	    // Any MediaStore row already holding this path is deleted before a fresh one is inserted,
	    // so repeated saves leave a single entry flagged only as a ringtone. The new row's Uri
	    // then becomes the default ringtone.
	    if(makeRingOrNotify == "ring"){ //set it as a ringtone if needed
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, sampleFile.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, soundname); //make the name the actual name of the ringtone
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg"); //what type of file is it?
			values.put(MediaStore.MediaColumns.ARTIST, "AFS");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false); 
			values.put(MediaStore.Audio.Media.IS_ALARM, false);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);

			Uri uri = MediaStore.Audio.Media.getContentUriForPath(sampleFile.getAbsolutePath());
			this.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=\"" + sampleFile.getAbsolutePath() + "\"", null);
			Uri newUri = this.getContentResolver().insert(uri, values);
			RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);
		}else if(makeRingOrNotify == "notify"){ //do the same as the above, but make it a notification instead.
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, sampleFile.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, soundname);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
			values.put(MediaStore.MediaColumns.ARTIST, "AFS");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			values.put(MediaStore.Audio.Media.IS_ALARM, false);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);

			Uri uri = MediaStore.Audio.Media.getContentUriForPath(sampleFile.getAbsolutePath());
			this.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=\"" + sampleFile.getAbsolutePath() + "\"", null);
			Uri newUri = this.getContentResolver().insert(uri, values);
			RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, newUri);
		}
		
	
		// No toast appears in any other mode. Failed reads or writes return false earlier, also
		// without a toast.
		if(makeRingOrNotify == "ring"){ //and finally.. we show the final Toast
			Toast.makeText(
	            		this,  
	            		"Saved " + soundname + " as Ringtone.", 
	            		Toast.LENGTH_SHORT)
	            		.show();
		}else if(makeRingOrNotify == "notify"){
			Toast.makeText(
	            		this,  
	            		"Saved " + soundname + " as Notification.", 
	            		Toast.LENGTH_SHORT)
	            		.show();
		}

		// true means the file was written; the MediaStore and default-sound steps report nothing
		// here. saveAsRingtone and saveAsNotification ignore the return value.
		return true;
	}

	/**
	 * Both entries take the long-pressed view's id as their item id, which tells
	 * onContextItemSelected which siren to save. Their titles tell the two choices apart.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) { //create submenu option when long pressing a button 
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Save as...");
		menu.add(Menu.NONE, v.getId(), Menu.NONE, "Ringtone");
		menu.add(Menu.NONE, v.getId(), Menu.NONE, "Notification");
	}

	/**
	 * The mode is set before the save call because saveas reads it, and it stays set afterwards.
	 * Items with any other title return false, leaving them to other handlers.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getTitle() == "Ringtone"){
			makeRingOrNotify = "ring";
			saveAsRingtone(item.getItemId());
		} else if (item.getTitle() == "Notification") {
			makeRingOrNotify = "notify";
			saveAsNotification(item.getItemId());
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Both wrappers make the same saveas call. The caller's earlier assignment to makeRingOrNotify
	 * is what decides between ringtone and notification.
	 */
	public void saveAsRingtone(int id) {
		saveas(id);
	}

	public void saveAsNotification(int id) {
		saveas(id);
	}
	
	/**
	 * Releases all six players before calling super. Released players cannot be used again.
	 */
	@Override
	public void onDestroy() { //when closing activity, clean up and release
			mpButton1.release();
			mpButton2.release();
			mpButton3.release();
			mpButton4.release();
			mpButton5.release();
			mpButton6.release();
		super.onDestroy();
	}

}
