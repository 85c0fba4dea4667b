/*
 * Plays a spoken or chimed time announcement through Android media players. speaktimebegin reads
 * volume, mute and prelude settings from the shared preferences for a chime or alarm item. It then
 * either plays a big-ben style sequence directly, or picks the format line whose paired condition
 * line matches the current hour and minute, using MatchCondition and Calc. The chosen
 * comma-separated tokens go to playSound, which resolves each one to a raw resource or an external
 * sound file, plays them in turn while blocking the calling thread, and restores the music stream
 * volume. stop and restart toggle a flag that the waiting loops poll to end playback early.
 */
package com.raltarel.bellman;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SpeakTime {
	
	private Context mContext;
	/**
	 * Announcement kind: 0, CHIME, ALARM, ALARM_NO_SPEAKTIME, ALARM_NO_PRELUDE, or 100 and above,
	 * where the remainder modulo 100 is spoken as the hour. speaktimebegin may rewrite it to
	 * ALARM_NO_SPEAKTIME, and playSound reads it to decide how long custom files are waited on.
	 */
	private int  mType;
	private int mChimeNum;
	/**
	 * Read from settings in speaktimebegin; picks the number-file prefix in playSound and the
	 * offset of the format resource.
	 */
	private int langID;
	/**
	 * Polled every 10 ms by waitlooper and between clips, so a stop takes effect only at those
	 * points. Nothing here clears it at the start of an announcement, so restart must be called
	 * first.
	 */
	private boolean bStop;
	private final String SharedPreferenceName = "ChimeSettings";
	private SharedPreferences settings;
	private AudioManager mAudioManager ;
	/**
	 * Step counts of the music and ring streams, used to turn 0–1 volume fractions into stream
	 * steps.
	 */
	private int maxVolume;
	private int maxVolume0;
	static final int CHIME = 1;
	static final int ALARM = 2;
	static final int ALARM_NO_SPEAKTIME = 3;
	static final int ALARM_NO_PRELUDE = 4;

	/**
	 * Resolves each token of waves to a player: '!' or '\\' names a clip, '(' holds a formula for
	 * Calc, and 'H' or 'M' speak the hour or minute from a two-digit number file. A negative
	 * volume means following the ring volume. Players and their waits are kept in parallel lists,
	 * played in order, released, and then the music volume saved on entry is restored.
	 */
	private void playSound(String[] waves, int H, int M, float volume) {
		int i;
		int rawId;
		String wavefile;
		String digitalwavefile;
		int sysVol;              
		// Set-up the volume
		sysVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC); //保存用户正常使用手机音量的值 
		
		if (volume < 0.0f){
			int sysVol0 = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
			// Example: ring at 5 of 7 gives about 0.714; with a music maximum of 15,
			// (int)(15*0.714) sets 10 steps.
			volume = (float)sysVol0/maxVolume0;
		}

		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,(int)(maxVolume * volume),0);
		
		
		// rawId and wavefile carry over between tokens, so a token whose first character matches
		// no case keeps the previous token's values.
		rawId = R.xml.chimesettings;
		wavefile = "";
		// file name prefix of the spoken numbers for the selected language
		digitalwavefile = "e";
		// A langID outside 0–7 keeps the default prefix "e".
		switch(langID){
			case  0:
			digitalwavefile = "cz";
			break;
			case  1:
			digitalwavefile = "g";
			break;
			case  2:
			digitalwavefile = "e";
			break;
			case  3:
			digitalwavefile = "s";
			break;
			case  4:
			digitalwavefile = "f";
			break;
			case  5:
			digitalwavefile = "i";
			break;
			case  6:
			digitalwavefile = "r";
			break;
			case  7:
			digitalwavefile = "c";
			break;
		}

		List<MediaPlayer> mp = new ArrayList<MediaPlayer>();
	
		List<ArrayMediaLen> len= new ArrayList<SpeakTime.ArrayMediaLen>();

		String SDCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();	
		// A single space marks that no external format file is set. Otherwise the path is cut back
		// to its directory, so "/a/b/fmt.txt" becomes "/a/b/", and sound files are looked up
		// beside it.
		String FormatPath = settings.getString("ExtFormatPath", " ");
		String [] SoundTyes = {"",".mp3",".ogg",".wav",".mid",".m4a",".xmf"};
		if (!FormatPath.equals(" "))
			FormatPath = FormatPath.subSequence(0, FormatPath.lastIndexOf('/')+1).toString();
		for (i=0;i<waves.length;i++){
			switch (waves[i].charAt(0)){
				case '\\': //分隔
					// falls through: handled like a prelude entry
				case '!':   //預告
					wavefile = waves[i].substring(1);
					rawId = mContext.getResources().getIdentifier(wavefile, "raw", mContext.getPackageName());						
				break;
				case '(':
					String stemp;
					// For "( H + 1 )" this drops the leading "( " and the last character, leaving
					// "H + 1 " for Calc.
					stemp = waves[i].substring(2, waves[i].length()-1);					
					int x = Calc(stemp,H,M);
					// Numbers are zero-padded to two digits: x = 7 with prefix "e" gives "e07",
					// and 13 gives "e13".
					if (x < 10)
						wavefile = digitalwavefile+'0'+String.valueOf(x);
					else
						wavefile = digitalwavefile+String.valueOf(x);
					rawId = mContext.getResources().getIdentifier(wavefile, "raw", mContext.getPackageName());
						
					break;
				case 'H':
					if (H < 10)
						wavefile = digitalwavefile+'0'+String.valueOf(H);
					else
						wavefile = digitalwavefile+String.valueOf(H);
					rawId = mContext.getResources().getIdentifier(wavefile, "raw", mContext.getPackageName());
					
					break;
				case 'M':
					if (M < 10)
						wavefile = digitalwavefile+'0'+String.valueOf(M);
					else
						wavefile = digitalwavefile+String.valueOf(M);
					rawId = mContext.getResources().getIdentifier(wavefile, "raw", mContext.getPackageName());
					
					break;
				default:
					break;
			}
			// getIdentifier returns 0 for an unknown name. The raw resource is used only when no
			// external path is set and the name resolved; in any other case the external files are
			// searched.
			if (FormatPath.equals(" ") && rawId != 0){
			}
			else{
				File filepath;
				String soundfile;
				if (!wavefile.contains(SDCardPath))
					wavefile = FormatPath + wavefile;
				// SoundTyes starts with "", so the exact name is tried before the listed
				// extensions. The first existing file that the player can open wins.
				for (int j=0;j<SoundTyes.length;j++){
					soundfile = wavefile + SoundTyes[j];
					filepath = new File(soundfile);
					if (filepath.exists()){
						Uri myBase = Uri.fromFile(filepath);
						MediaPlayer Mm =  MediaPlayer.create(mContext, myBase);
						if (Mm == null)
							continue;
						mp.add(Mm);
						int L = Mm.getDuration();
						// For types below 3 (0, CHIME, ALARM), a custom file longer than 3000 ms
						// gets a fixed 30000 ms wait instead of its own duration.
						if (L > 3000 && mType < 3) //限制自訂音檔長度
							L=30000;
						len.add(new ArrayMediaLen(L));
						// Zeroing rawId keeps the raw-resource branch below from adding a second
						// player for the same token.
						rawId=0;
						break;
					}
				}
			}
			if (rawId != 0){
				try {
				// If create returns null, getDuration throws, and the catch below skips the token
				// without adding anything.
				MediaPlayer Mm =  MediaPlayer.create(mContext, rawId);
				int L = Mm.getDuration();			
				// The wait is shortened, and the loop below stops the clip once the wait ends. A
				// 1000 ms clip is cut at 850 ms, and a 2000 ms clip at 1900 ms.
				if (L<1700)
					L = (int) (L*0.85);
				else
					L = (int) (L*0.95);
				// Added only once its length is known, so mp and len stay aligned.
				mp.add(Mm);
			 	len.add(new ArrayMediaLen(L));
			
				} catch (Exception e) {     
				} 
			}
			
		}
		
		for (i=0;i<mp.size();i++){
			if (mp.get(i)== null)
				continue;
			mp.get(i).start();
			// mp and len grow together, so the size check always holds.
			if (len.size() > i)
				waitlooper(len.get(i).getValue());	
			if (bStop)
				break;
			else{
				// Waits of 10 ms or less skip the explicit stop.
				if (len.size() > i)
					if (len.get(i).getValue() > 10)//防止stop时还要等
					if (mp.get(i).isPlaying())
						mp.get(i).stop();
			}
		
		}
		
		// Players that were never started because bStop broke the loop are released here too.
		for(i=0;i<mp.size();i++){
			if (mp.get(i) != null)
				mp.get(i).release();
		}
			
		mp.clear();
		len.clear();

		//Recover Android original Volume
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,sysVol,0);
	
	}


	/**
	 * Holds the wait, in milliseconds, for the player at the same index.
	 */
	class ArrayMediaLen {
		 private int mLen = 0;
		 ArrayMediaLen(int Value) {
		  this.mLen = Value;
		 }
		 public void setValue(int Value) {
		  mLen = Value;
		 }
		 public int getValue() {
		  return mLen;
		 }
	}
	
	
	/**
	 * Returns {hour 0–23, minute, second}; callers use only the first two.
	 */
	private int[] CurrentTime(){
		int[] CurTime = new int[3];

		Calendar CurrentDate = Calendar.getInstance();
		
		
		CurTime[0] = CurrentDate.get(Calendar.HOUR_OF_DAY);
		CurTime[1] = CurrentDate.get(Calendar.MINUTE);
		CurTime[2] = CurrentDate.get(Calendar.SECOND);

		return CurTime;
	}
	
	/**
	 * Combines the running value Y with operand X. Op 0 replaces Y with X, and 1–5 add, subtract,
	 * multiply, integer-divide or take the remainder. Any other Op gives 0, and division or
	 * remainder by zero throws ArithmeticException.
	 */
	private int Operate(int Y, int Op, int X){
		int Z=0;
		switch(Op){
			case 0:
				Z=X;
				break;
			case 1:
				Z=Y+X;
				break;
			case 2:
				Z=Y-X;
				break;
			case 3:
				Z=Y*X;
				break;
			case 4:
				Z=Y/X;
				break;
			case 5:
				Z=Y%X;
				break;
				
		}
		return Z;
	}
	
	/**
	 * Evaluates space-separated tokens strictly left to right, with no precedence: each operand is
	 * merged into X using the last operator seen, and the first operand replaces X because Op
	 * starts at 0. For H = 13, "H % 12 + 1" gives 13, then 1, then 2. With H = 1 and M = 30, "H +
	 * M * 2" gives 62, not 61. A token such as "-3" starts with '-' and is read as an operator. A
	 * double space yields an empty token, and its charAt(0) throws.
	 */
	private int Calc(String szFormulator, int H, int M){
		String delim = " ";
		String [] stemp =szFormulator.split(delim);
		int Y,X=0; //X accumulated value;  Y operand value
		int Op=0; // op table index (+:1; -:2; *:3; /:4; %:5;)
		for (int i=0; i< stemp.length; i++) {
			switch (stemp[i].charAt(0) ) {
				case 'H':
					X=Operate(X,Op,H);
					break;
				case 'M':
					X=Operate(X,Op,M);
					break;
				case '+':
					Op=1;
					break;
				case '-':
					Op=2;
					break;
				case '*':
					Op=3;
					break;
				case '/':
					Op=4;
					break;
				case '%':
					Op=5;
					break;
				default :
					Y = Integer.valueOf(stemp[i]).intValue();
					X = Operate(X,Op,Y);
			}
		}
		return X;
	}

	/**
	 * Op 0 takes b2 alone, which is how the first comparison sets the result; 1 is or, 2 is and,
	 * and any other Op yields true.
	 */
	private boolean LogicCombine(boolean b1, int Op, boolean b2){
		boolean b = true;
		switch (Op) {
			case 0:
				b=b2;
				break;
			case 1: // or
				if (b1 || b2)
					b=true;
				else
					b=false;
				break;
			case 2:	// and
				if (b1 && b2)
					b=true;
				else
					b=false;
				break;
		}
		return b;
	}

	/**
	 * Evaluates conditions such as "H > 6 & H < 22" left to right, with no precedence. H, M or a
	 * "( … )" formula sets the left side, then an operator and a number complete a comparison,
	 * which is merged into bCondition with the last '|' or '&'. For H = 8: 8 > 6 gives true, and 8
	 * < 22 anded gives true. "[ … ]" groups are evaluated by recursion.
	 */
	private boolean MatchCondition(String szCondition, int H, int M){
		String delim = " ";
		String [] stemp =szCondition.split(delim);
		String SubStr;
		int i, PL=0, PR;
		boolean bCondition = true;
		boolean bSubCondition = false;
		boolean bSub = false;

		int LogicOp = 0;
		int Op = 0;
		for (i=0; i<stemp.length; i++){
			switch (stemp[i].charAt(0)) {
				case 'H':
					PL = H;
					break;
				case 'M':
					PL = M;
					break;
				case '|':
					LogicOp = 1;
					break;
				case '&':
					LogicOp = 2;
					break;
				case '[':
					bSub = true;
					// Collection stops at the first ']' token, so a nested group ends at its inner
					// bracket.
					i++;
					SubStr = "";
					while(stemp[i].charAt(0) != ']'){
						SubStr += stemp[i] + " ";
						i++;
					}
					bSubCondition = MatchCondition(SubStr, H, M);
					bCondition = LogicCombine(bCondition, LogicOp, bSubCondition);
					break;
				case ']':
					return bCondition;
				case '(':
					i++;
					SubStr = "";
					while(stemp[i].charAt(0) != ')'){
						SubStr += stemp[i] + " ";
						i++;
					}
					PL = Calc(SubStr, H, M);
					break;
				default :
					if (bSub){
						bSub = false;
						// The group was already combined at '[', so this token is read again as
						// the comparison that follows the group.
						i--;
					}
					else{
						// '<', '=' and '>' are adjacent characters, so subtracting '<' yields 0, 1
						// or 2 for the switch below.
						if ((stemp[i].charAt(0) >= '<') && (stemp[i].charAt(0) <= '>'))
							Op = stemp[i].charAt(0) - '<';
					 	else
							if ((stemp[i].charAt(0) >= '0') && (stemp[i].charAt(0) <= '9')){
								PR = Integer.valueOf(stemp[i]).intValue();
								bSubCondition = false;
								switch(Op){
									case 0://"<"
										if (PL < PR)
									bSubCondition = true;
										break;
									case 1://"="
										if (PL == PR)
									bSubCondition = true;
										break;
									case 2://">"
										if (PL > PR)
									bSubCondition = true;
										break;
								}
								bCondition = LogicCombine(bCondition, LogicOp, bSubCondition);
							}
					}
		
			}
		}		
		return bCondition;
	}
	
	/**
	 * Loads the "ChimeSettings" preferences and both stream maxima; the volume math in
	 * speaktimebegin and playSound depends on these.
	 */
	SpeakTime(Context context){
		mContext = context;
		settings = mContext.getSharedPreferences(SharedPreferenceName, 0);
	
		   // Set-up the volume
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		maxVolume0 = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
	}
	
	public void stop(){
		bStop = true;
	}
	
	public void restart(){
		bStop = false;
	}
	

	
	/**
	 * Busy-waits in 10 ms sleeps until len ms have passed or bStop is set. An interrupt is only
	 * printed, and the wait goes on.
	 */
	private void waitlooper(long len){
		long starttime;
		starttime = System.currentTimeMillis();
		while (System.currentTimeMillis() - starttime < len){
			try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			if (bStop)
				break;
		}
		
	}
	
	/**
	 * Vibrate counts as silent. Any ringer mode not listed stays not silent.
	 */
	private boolean isSilentMode(){
		boolean bRet = false;
		
		switch(mAudioManager.getRingerMode()){
			case AudioManager.RINGER_MODE_NORMAL:
				bRet = false;
				break;
			case AudioManager.RINGER_MODE_SILENT:
				bRet = true;
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				bRet = true;
				break;
		}
		
		return bRet;
	}
	
	/**
	 * Type 0 takes its volume from "Shake<n>Volume" or the current music level. Types 1–99 read
	 * chime or alarm keys and may return early when muted in silent mode. Types 100 and above use
	 * the alarm volume and speak mType modulo 100 as the hour.
	 */
	public void speaktimebegin(int type, int ItemNum){
		mType = type;
		mChimeNum = ItemNum;
		int [] CurTime = CurrentTime();
		int iReportTime;  //the time reporting format that include full hour or half hour or quarter hour	
		String [] waves;
		String Formatline="";
		String Conditionline = null;
		
		int sysVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC); //保存用户正常使用手机音量的值 

		float vol = 0.75f;
			
		String sChimeKeyName, sAlarmKeyName;
		String sPrelude;
		boolean bMutedInSilent;

		int rawId;
		int len;
		MediaPlayer mp;
		boolean b12Formate = settings.getBoolean("isTwelve", false);
	
		
		if (mType == 0){
			if (ItemNum>0){
				// Example: ItemNum 2 with a stored 60 reads "Shake2Volume" and gives 0.6.
				vol = settings.getInt("Shake" + ItemNum + "Volume", 75)/100.0f;	
			}
			else{
				vol = (float)sysVol/ maxVolume;				
			}

		}
		
		sPrelude = "";
		if (mType > 0 && mType < 100)
		{
			if (mType == CHIME){
				sChimeKeyName = "Chime" + mChimeNum;

				vol = settings.getInt(sChimeKeyName + "Volume", 75)/100.0f;
				bMutedInSilent = settings.getBoolean(sChimeKeyName + "AutoMuted", true);
				// A negative stored volume means following the ring volume, and it also bypasses
				// the silent-mode mute.
				if(vol >= 0.0f && bMutedInSilent && isSilentMode())
					return;
				iReportTime = settings.getInt(sChimeKeyName + "ReportTime", 1);
				// The prelude is keyed by the current minute, e.g. "Chime2Prelude30".
				sPrelude = '!' + settings.getString(sChimeKeyName + "Prelude" + CurTime[1], "music");
			}
			else{
				sAlarmKeyName = settings.getString("StartAlarm", "null");
				vol = settings.getInt(sAlarmKeyName+"_Volume", 75)/100.0f;
				bMutedInSilent = settings.getBoolean(sAlarmKeyName+"_AutoMuted", true);
				if(vol >= 0.0f && bMutedInSilent && isSilentMode())
					return;
				iReportTime = 1;
				if (mType == ALARM_NO_PRELUDE)
					sPrelude = "!null";
				else
					sPrelude = '!' + settings.getString(sAlarmKeyName+"_Prelude", "music");
			}
			
			// "!null" means no prelude at all.
			if (sPrelude.equals("!null"))
				sPrelude ="";
			if (sPrelude.equals("!mealtime") || sPrelude.equals("!reveille") || 
					sPrelude.equals("!taps") || sPrelude.equals("!assembly") )
				sPrelude += "_cn";
			// A trailing comma joins the prelude to the format line.
			if (!sPrelude.equals(""))
				sPrelude += ",";
			
			if (mType == CHIME){
				// 0 plays only the prelude, 1 speaks the time from the format file, and 2 plays
				// the big-ben sequence and returns.
				switch (iReportTime){
				case  0: //Don't Report time;
					mType = ALARM_NO_SPEAKTIME;
					break;
				case  1:	//delivery hour-min;
					break;
				case  2: //delivery bigben
					switch (CurTime[1]){
						case 0:
							sPrelude = "hour_bigben";
							break;
						case 15:
							sPrelude = "quarter1_bigben";
							break;
						case 30:
							sPrelude = "half_hour_bigben";
							break;
						case 45:
							sPrelude = "quarter3_bigben";
							break;
					}
					rawId = mContext.getResources()
										.getIdentifier(sPrelude.toLowerCase(), "raw", mContext.getPackageName());
					mp =  MediaPlayer.create(mContext, rawId);
					if (mp == null)
						return;
					len = mp.getDuration();
					
					// Same ring-volume fallback as in playSound.
					if (vol < 0.0f){
						int sysVol0 = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
						vol = (float)sysVol0/maxVolume0;
					}
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,(int)(maxVolume * vol),0);
					mp.start();
					waitlooper(len);
					mp.stop();
					mp.release();
					if (CurTime[1]==0){
						rawId = mContext.getResources()
								.getIdentifier("bell", "raw", mContext.getPackageName());
						if (rawId != 0){
							mp =  MediaPlayer.create(mContext, rawId);
							if (mp == null){
								mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,sysVol,0);
								return ;
							}
							len = mp.getDuration();
						}
						
						// strike the bell once per hour on a 12-hour dial
						int N;
						// One strike per hour on a 12-hour dial: 15:00 gives 3 strikes, and 0:00
						// or 12:00 give 12.
						N = CurTime[0]%12;
						if (N == 0)
							N = 12;
						for(int j=0;j<N;j++){
							mp.start();
							waitlooper(len);
							if (bStop)
								break;
							
							// Rewinds the same player so the next strike replays it from the
							// start.
							mp.seekTo(0);
						}
						mp.stop();
						mp.release();
					}
					// Restores the music volume saved on entry, before returning early.
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,sysVol,0);
					return;
				}
			}
			
		}
		else
			if (mType >= 100){
				sAlarmKeyName = settings.getString("StartAlarm", "null");
				vol = settings.getInt(sAlarmKeyName+"_Volume", 75)/100.0f;
			}
	
		
		langID = settings.getInt("LanguageID", BellmanOptions.getSystemLanguageIndex());
		if ((mType != ALARM_NO_SPEAKTIME)){
						
			String sExtFormatPath =  settings.getString("ExtFormatPath", " ");
			BufferedReader bfr = null;
			
			// An existing external format file is used instead of the built-in resource; in that
			// case the 12-hour conversion below is not applied.
			if (!sExtFormatPath.equals(" ")){
				File filepath = new File(sExtFormatPath);
				if (filepath.exists()){
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(filepath);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					if (fis != null)
						bfr = new BufferedReader(new InputStreamReader(fis));
				}
			}
			if (bfr == null){
				// Relies on the per-language format resources having ids consecutive from
				// timeformatcs, in langID order.
				InputStream inputStream = mContext.getResources().openRawResource(R.raw.timeformatcs + langID);

				bfr = new BufferedReader(new InputStreamReader(inputStream));

				// Converts to a 12-hour clock: 13 becomes 1, 0 becomes 12, and 12 stays 12.
				if (b12Formate){
					if (CurTime[0] > 12)
						CurTime[0] = CurTime[0]%12;
					if (CurTime[0]==0)
						CurTime[0] = 12;	
				}
			}
			
			// read format/condition line pairs until a condition matches or "#" ends the list
			while(true){
				try {
					// Lines come in pairs, a format line then its condition line. A lone "#" or the
					// end of the file ends the list, and the first matching pair is used. A last
					// format line with no condition line is used as it is.
					Formatline = bfr.readLine();
					if (Formatline == null)
						Formatline = "#";
					if (Formatline.equals("#"))
						break;
					Conditionline = bfr.readLine();
				} catch (IOException e) {
				}
				if (Conditionline == null || MatchCondition(Conditionline,CurTime[0],CurTime[1]))
					break;
			}
			try {
				bfr.close();
			} catch (IOException e) {
			}
		}
		
	
		// The prelude with its trailing comma becomes the first token: "!music," + "H,M" splits to
		// ["!music", "H", "M"]. With ALARM_NO_SPEAKTIME, Formatline stays empty, and the split
		// leaves only the prelude.
		Formatline = sPrelude + Formatline;
		waves = Formatline.split(",");
		// Types from 100 up drop the prelude and the format line and speak only the remainder as
		// the hour: 207 speaks 7.
		if (mType >= 100){
				Formatline="H";
		     	waves = Formatline.split(",");
			playSound(waves, mType - (mType/100)*100 ,CurTime[1], vol);
			return;
		}
		else
			playSound(waves, CurTime[0],CurTime[1], vol);
	}
	
}
