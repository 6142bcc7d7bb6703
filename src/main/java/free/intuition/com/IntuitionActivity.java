/*
 * A single-activity word-pairing game whose state lives in static fields shared by the UI thread
 * and one draw thread. The draw thread calls the handler for the current game mode, which draws
 * into an off-screen bitmap. It then copies that bitmap to the surface and waits `delay`
 * milliseconds; a tap or key wakes it early. The modes form a chain. The logo screen loads
 * resources. The menus pick a level. The game deals pairs of words that share a question index
 * onto a grid. Matched pairs are removed and the bars above them fall. Running out of errors plays
 * a losing animation, and clearing all words unlocks the next level in the preferences.
 */
package free.intuition.com;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class IntuitionActivity extends Activity {
	
	//Игровые режимы
	enum GameModes{
		LOGO, 
		MENU, 
		MENU_LEVELS, 
		START_GAME, 
		/**
		 * WAIT_ANSWER has no case in the draw loop, so in this mode the thread only re-posts the
		 * last frame and waits until OnTouch turns a tap on a bar into USER_ANSWER.
		 */
		WAIT_ANSWER, 
		USER_ANSWER, 
		RIGHT_ANSWER, 
		FALLS, 
		WRONG_ANSWER, 
		LEVEL_WIN, 
		LEVEL_LOSE 
	}

	//Состояние линейки
	enum BarStates {
		/**
		 * NORMAL bars rest in a cell and SELECTED marks the first bar tapped of a pair. WRONG is
		 * the flashing mismatch look, also used for every bar on losing. FALL marks bars that move
		 * down in FALLS or LEVEL_LOSE.
		 */
		NORMAL, SELECTED, WRONG, FALL
	}
	
	/**
	 * Background images are composed at 800x480, and fon_matrix stretches them to the screen. For
	 * example, a 1280x720 display gives scales of 1.6 and 1.5.
	 */
	static final float fon_matrix_srcW=800f, fon_matrix_srcH=480f; 
	public static final Matrix fon_matrix=new Matrix();	
	/**
	 * Alphabet table indexed by the 5-bit letter codes in DecodeBinWord; 5 bits give 0..31, so
	 * every code has an entry.
	 */
	public static final char[] buks={'\u0410','\u0411','\u0412','\u0413','\u0414','\u0415','\u0416','\u0417',
		'\u0418','\u0419','\u041a','\u041b','\u041c','\u041d','\u041e','\u041f',
		'\u0420','\u0421','\u0422','\u0423','\u0424','\u0425','\u0426','\u0427',
		'\u0428','\u0429','\u042a','\u042b','\u042c','\u042d','\u042e','\u042f'};
	public static SharedPreferences settings;
	public static Context context;
	public static Matrix bar_matrix=new Matrix();
	public final static String str_title_game="\u0418\u041d\u0422\u0423\u0418\u0426\u0418\u042f", str_user_words="\u0421\u041b\u041e\u0412: ",
				str_user_error="\u041e\u0428\u0418\u0411\u041e\u041a: ", str_close_level="?", win_str="\u041c\u041e\u041b\u041e\u0414\u0415\u0426", menu_levels_title1="\u041d\u041e\u0412\u0418\u0427\u041e\u041a", menu_levels_title2="\u042d\u041a\u0421\u0422\u0420\u0410\u0421\u0415\u041d\u0421",
				menu_tap_string="\u0442\u0430\u043f\u043d\u0438\u0442\u0435 \u0434\u043b\u044f \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0435\u043d\u0438\u044f", msg1="\u041e\u0411\u0423\u0427\u0415\u041d\u0418\u0415: \u041d\u0410\u0416\u041c\u0418\u0422\u0415 \u041f\u041e \u0412\u042b\u0414\u0415\u041b\u0415\u041d\u041d\u042b\u041c \u0421\u041b\u041e\u0412\u0410\u041c", msg2="\u0410 \u0414\u0410\u041b\u042c\u0428\u0415 - \u0421\u0410\u041c\u041e\u0421\u0422\u041e\u042f\u0422\u0415\u041b\u042c\u041d\u041e";
	/**
	 * touch_x/touch_y and keyCode are -1 when nothing is pending; the UI thread sets them and the
	 * draw thread clears them once handled. delay is the wait in milliseconds after each frame; 0
	 * means the next frame is drawn at once.
	 */
	public static int color_bar_info, play, keyCode=-1, width,height, game_phase=0,  tek_menu_btn,touch_x=-1,touch_y=-1, delay=0, delta_delay, tmp_delay, buffer_size;
	public static Bitmap fon_img, bar_img_n, bar_img_s, bar_img_f, menu_levels_img, bar_img_w, bar_img_h,bmp_site;
	public static Bitmap[] bmp_sound=new Bitmap[2];
	public static Paint tmp_paint=new Paint(), trans_paint=new Paint();
	public static Matrix tmp_matrix=new Matrix();
	public static Bomda bmd;
	public static MySurfaceView MSV;
	public static Canvas tmp_canvas=new Canvas();
	public static GameModes game_mode;
	public static Display displ;
	public static RelativeLayout rl;
	public static Typeface font1,font2;
	public static AssetManager assets; 
	/**
	 * Each mode draws into this screen-sized bitmap, which keeps its pixels between frames, so
	 * handlers redraw only what changed.
	 */
	public static Bitmap buf_screen;
 	/**
 	 * need_show_fullscreen is raised after a won level and consumed the next time the level menu
 	 * is drawn.
 	 */
 	public static boolean pause=false, need_show_fullscreen=false;
	public static Random rnd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		assets = getResources().getAssets(); 
		context = getApplicationContext(); 
		settings = getPreferences(MODE_PRIVATE);
		
		//Create display
		displ = getWindowManager().getDefaultDisplay();
		// Raw display size in pixels; all layout below is derived from these two values.
		width=displ.getWidth();
		height=displ.getHeight();
		MSV = new MySurfaceView(this);
		//Инициализация рекламного баннера
		DisplayMetrics dm = new DisplayMetrics();
		displ.getMetrics(dm);
		// The banner layout is used only when the width in density-independent pixels is at least
		// 400. For example, 800 px at density 1.5 is about 533. In that case the game view and
		// bmd's view share a RelativeLayout.
		if ( width/dm.density >= 400 ) {
			bmd = new Bomda(this, true, dm);
			rl = new RelativeLayout(this);
			rl.addView(MSV);
			if (Bomda.adView!=null) rl.addView(Bomda.adView, Bomda.adParams);
			setContentView(rl);
		}
		else {
			bmd = new Bomda(this, false,dm);
			setContentView(MSV);
		}
		
		//LOGO init
		fon_img=LoadImage("logo.png");
		fon_matrix.setScale((float)width	/fon_matrix_srcW, (float)height/fon_matrix_srcH);
		buf_screen=Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		game_mode=GameModes.LOGO;
		game_phase=0;
	}

	protected void onDestroy() {
		super.onDestroy();	
		bmd.onDestroy();
		// Ending the process means every static field starts fresh on the next launch.
		System.exit(0);
	}
	protected void onPause() {
		super.onPause();
		bmd.onPause();
	}
	
	protected void onResume() {
		super.onResume();
		bmd.onResume();
	}
	
	public void OnFullScreenBannerClosed() {
	}
	
	//Нажатие кнопок
	@Override
	public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
	
		// In LOGO and MENU, back falls through to the default handling. In other modes it is only
		// recorded, and the draw thread handles it in OnKey.
		if (pKeyCode == KeyEvent.KEYCODE_BACK) {
			if (game_mode!=GameModes.LOGO && game_mode!=GameModes.MENU) {
				keyCode=pKeyCode;
				return true;
			}
		}
		
		return super.onKeyDown(pKeyCode, pEvent);
	}

	
	//Поток отрисовки
	class DrawThread extends Thread {
		/**
		 * Checked once per frame by run; surfaceDestroyed clears it and joins the thread.
		 */
		private boolean runFlag = false;		
		private SurfaceHolder surfaceHolder;
		
		public DrawThread(SurfaceHolder surfaceHolder, Resources resources) {
			this.surfaceHolder = surfaceHolder;
		}
		
		public void setRunning(boolean run) {
			runFlag = run;
		}
		
		/**
		 * Back from the level menu returns to the main menu, and back from any game mode returns
		 * to the level menu. keyCode is cleared so one press is handled once, and phase and delay
		 * reset so the new mode draws at once.
		 */
		public void OnKey() {
			if (game_mode== GameModes.MENU_LEVELS) game_mode=GameModes.MENU;
			else game_mode= GameModes.MENU_LEVELS;
			keyCode=-1;
			game_phase=0;
			delay=0;
		}
		
		public void OnTouch() {
			// The tap is copied and cleared first, so the wait loop in run cannot handle the same
			// tap twice.
			int x=touch_x, y=touch_y;
			touch_x=-1;				
			touch_y=-1;
			if (game_mode==GameModes.WAIT_ANSWER) {
				// Only bars whose word is on the board (buf_elem.state above 0) are hit-tested.
				// The strict comparisons mean a tap exactly on an edge hits nothing.
				user_bar[0]=null;
				//Поиск линейки под курсором
				for (int i=0; i<col_bars;i++) if (bars[i].buf_elem.state>0 && x>bars[i].x && y>bars[i].y && x<bars[i].x+bar_width && y<bars[i].y+bar_height) {
					user_bar[0]=bars[i];
					break;
				}				
				// A tap on an empty cell or between bars leaves the mode unchanged.
				if (user_bar[0]==null) return;
				game_mode=GameModes.USER_ANSWER;
				game_phase=0;
				delay=0;					
			}
			else if (game_mode== GameModes.MENU_LEVELS && game_phase==1) {
				user_choice=-1;
				for (int i=0; i<COL_MENU_BTN; i++) {
					if (menu_btns[i].enabled && x>menu_btns[i].x && y>menu_btns[i].y && x<menu_btns[i].x+menu_btn_width && y<menu_btns[i].y+menu_btn_height) {
						user_choice=i;							
						break;
					}
				}					
				if (user_choice==-1) return;
				playSound(1, 1, 0, 1);
				game_phase++;
			}
			else if (game_mode==GameModes.MENU) {
				// The sound icon sits in the bottom-right corner, so any tap right of and below
				// its top-left corner toggles it. The click plays only when sound is switched on,
				// because playSound is silent while sound is 0. Phase 0 redraws the menu with the
				// new icon.
				if (x>=sound_x && y >= sound_y) {//Вкл./выкл. звук 
					if (sound==1) sound=0;				
					else {
						sound=1;
						playSound(1, 1, 0, 1);	
					}
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("snd", sound);
					editor.commit();
					game_phase=0;
				}
				else if (x<=site_width + s_margin && y > sound_y){
					playSound(1, 1, 0, 1);
					Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.game-site.example"));
					startActivity(browserIntent);
				}
				else {
					playSound(0, 1, 0, 1);		
					game_mode=GameModes.MENU_LEVELS;
					game_phase=0;
					delay=0;
				}
			}
		}		
		
		@Override
		public void run() {
			// One canvas bound to buf_screen serves every frame of this thread.
			Canvas buf_canv=new Canvas();
			buf_canv.setBitmap(buf_screen);
	    	Canvas canvas; 
	    	// Each pass runs the mode handler to update buf_screen, posts the whole bitmap to the
	    	// surface, then waits.
	    	drawLoop: while (runFlag) {
			   	switch (game_mode) {
		    		case LOGO: GameMode_LOGO(buf_canv); break;
		    		case MENU: GameMode_MENU(buf_canv); break;
		    		case MENU_LEVELS: GameMode_MENU_LEVELS(buf_canv); break;
		    		case START_GAME: GameMode_START_GAME(buf_canv); break;
		    		case USER_ANSWER: GameMode_USER_ANSWER(buf_canv); break;
		    		case RIGHT_ANSWER: GameMode_RIGHT_ANSWER(buf_canv); break;
		    		case FALLS: GameMode_FALLS(buf_canv); break;
		    		case WRONG_ANSWER: GameMode_WRONG_ANSWER(buf_canv); break;
		    		case LEVEL_WIN: GameMode_LEVEL_WIN(buf_canv); break;
		    		case LEVEL_LOSE: GameMode_LEVEL_LOSE(buf_canv); break;
		    		default: break;
		    	}
		        
		    	canvas = null;
                try {
                    // lockCanvas can return null while the surface is unavailable; the resulting
                    // NullPointerException is caught, so the frame is simply skipped.
                    canvas = surfaceHolder.lockCanvas(null);
                    synchronized (surfaceHolder) {
                        canvas.drawBitmap(buf_screen, 0 , 0, null);
                    }
                }
			   catch(NullPointerException e) {e.printStackTrace();}
                finally {
                    if (canvas != null) {
                    	try {surfaceHolder.unlockCanvasAndPost(canvas);}
                        catch(NullPointerException e) {e.printStackTrace();}
                    }
                }
				//Ожидание прерывается касанием, клавишей или по истечении задержки; на паузе ожидание продолжается
				try {
					// The delay is cut into ten slices; for example, 1000 ms becomes ten sleeps of
					// 100 ms. After each slice a pending tap is handled first, then a key, and
					// either one ends the wait. Otherwise the wait ends when the slices add up to
					// delay. While pause is set, the inner loop breaks and the outer loop starts
					// another full delay instead of drawing.
					if (delay!=0) {
						while (true) {
							delta_delay=delay/10; tmp_delay=0;
							while (true) {
								sleep(delta_delay);
								tmp_delay+=delta_delay;
								if (touch_x!=-1 && touch_y!=-1) OnTouch();
								else if (keyCode!=-1) OnKey();
								else if (tmp_delay<delay) continue;
								if (!pause) continue drawLoop;
								break;
							}
						}
					}
				} catch (InterruptedException e)  {e.printStackTrace();}	
			}
		}
	}

	/**
	 * Button size is set by the level menu layout and reused by OnTouch for hit-testing.
	 * info_bar_width is the width of each side info bar.
	 */
	public static int menu_btn_width, menu_btn_height, info_bar_width;
	public static int s_margin, site_width;
	public static float icon_scal;
	/**
	 * Phase 0 shows the logo, or a text placeholder when the image failed to load. Phase 1 runs
	 * the slow StartInit after that frame has been posted, then switches to the menu.
	 */
	public void GameMode_LOGO(Canvas canvas) {
		
		if (game_phase==0) {
			if (fon_img!=null) canvas.drawBitmap(fon_img, fon_matrix, null);
			else {			
				tmp_paint.setTextSize((float)width / 7f);
				DrawStringInRect(canvas, 0, 0, width, height, "LOADING", Color.DKGRAY, Color.WHITE);
			}
			game_phase++;
		}
		else {
			StartInit();//LOAD resources
			game_mode=GameModes.MENU;
			game_phase=0;
			delay=1000;
		}
	}
	public static int sound_x, sound_y;
	/**
	 * Phases 0 and 1 alternate once a second. Phase 0 redraws the background and icons, which
	 * wipes the prompt, and phase 1 writes the prompt, so it blinks.
	 */
	public void GameMode_MENU(Canvas canvas) {
		
		if (game_phase==0) {
			canvas.drawBitmap(fon_img, fon_matrix, null);
			
			tmp_matrix.setScale(icon_scal, icon_scal);
			tmp_matrix.postTranslate(sound_x, sound_y);
			canvas.drawBitmap(bmp_sound[sound], tmp_matrix, null);
			
			tmp_matrix.setScale(icon_scal, icon_scal);
			tmp_matrix.postTranslate(s_margin, sound_y);
			canvas.drawBitmap(bmp_site, tmp_matrix, null);
			
			game_phase=1;
			delay=1000;
		}
		else if (game_phase==1) {
			tmp_paint.setTextSize((float)width / 20f);
			DrawStringInRect(canvas, 0, (float)height*.5f, width, (float)height*.9f, menu_tap_string, Color.DKGRAY, Color.WHITE);
			game_phase=0;
			delay=1000;
		}
	}

	/**
	 * Phase 0 lays out and draws both boards, and phase 1 does nothing while OnTouch waits for a
	 * choice. Phase 2 repaints the chosen button with the WRONG bar image for 200 ms, and phase 3
	 * starts the game. Phase 0 only advances to 1, so the phase-2 branch never runs in the same
	 * frame.
	 */
	public void GameMode_MENU_LEVELS(Canvas canvas) {
		if (game_phase==1) return;
		else if (game_phase==0) {
			bmd.hideBanner();
			if (need_show_fullscreen) bmd.showFullScreen();
			need_show_fullscreen=false;
			
			tmp_paint.setTypeface(font1);
			//Создание кнопок
			int MENU_P=(int)((float)width*.025f);
			int MENU_W=(width-MENU_P*3)/2;
			int MENU_H=height-MENU_P*2;
			int MENU_T=(int)((float)MENU_H*.2f);
			final int menu_btn_p=(int)((float)width*.025f);
			menu_btn_width=(MENU_W-menu_btn_p*3)/2;
			int  col_h=level_vals.length/2;
			menu_btn_height=(MENU_H-MENU_T-(col_h+1)* menu_btn_p)/col_h;
			
			//Создание доски
			canvas.drawColor(Color.GRAY);				 	
			
		 	float scal_x=(float)MENU_W/(float)menu_levels_img.getWidth(), scal_y=(float)MENU_H/(float)menu_levels_img.getHeight();
			//1 левый
			tmp_matrix.setScale(scal_x, scal_y);
			tmp_matrix.postTranslate(MENU_P, MENU_P);
			canvas.drawBitmap(menu_levels_img, tmp_matrix, null);
			//2 правый
			tmp_matrix.setScale(scal_x, scal_y);
			tmp_matrix.postTranslate(MENU_P*2+MENU_W, MENU_P);
			canvas.drawBitmap(menu_levels_img, tmp_matrix, null);

			tmp_paint.setTextSize((float)MENU_W/7f);
			DrawStringInRect(canvas, MENU_P, MENU_P, MENU_P+MENU_W,MENU_P+MENU_T, 
				menu_levels_title1, Color.BLACK, Color.WHITE);
			DrawStringInRect(canvas, MENU_P*2+MENU_W, MENU_P, width-MENU_P,MENU_P+MENU_T, 
					menu_levels_title2, Color.BLACK, Color.WHITE);
										
			Matrix m=new Matrix();
			scal_x=(float)menu_btn_width/(float)bar_img_n.getWidth();
			scal_y=(float)menu_btn_height/(float)bar_img_n.getHeight();

			tmp_paint.setTextSize((float)MENU_W/10f);			
			//Печатаем кнопки  
			
			for (int w=0;w<2; w++)
			for (int c=0;c<level_vals.length; c++) {
				// Buttons 0..7 belong to the left board and 8..15 to the right. Even c goes in the
				// left column and odd c in the right, with row c/2. The coordinates stored here
				// are the ones OnTouch tests.
				int n=c+level_vals.length*w;
				menu_btns[n].x=MENU_P+menu_btn_p;
				if (c%2==1) menu_btns[n].x+=menu_btn_width+menu_btn_p;
				if (w==1) menu_btns[n].x+=MENU_P+MENU_W;
				
				menu_btns[n].y=MENU_P+MENU_T+menu_btn_p+(menu_btn_height+menu_btn_p)*(c/2);
				
				tmp_paint.setColor(Color.WHITE);
				
				m.setScale(scal_x, scal_y);
				m.postTranslate(menu_btns[n].x, menu_btns[n].y);				

				// Locked buttons show str_close_level on the bar_img_f image instead of their word
				// count.
				String str=str_close_level; Bitmap bmp=bar_img_f;
				if (menu_btns[n].enabled) {
					str=menu_btns[n].str;				
					bmp=bar_img_n;
				}
				canvas.drawBitmap(bmp, m, null);
				DrawStringInRect(canvas, menu_btns[n].x, menu_btns[n].y, menu_btns[n].x+menu_btn_width,
						menu_btns[n].y+menu_btn_height, str, Color.BLACK, Color.BLUE);
			}	
			game_phase++;
			delay=1000;
		}
		if (game_phase==2) {
			Matrix m=new Matrix();
			float scal_x=(float)menu_btn_width/(float)bar_img_n.getWidth();
			float scal_y=(float)menu_btn_height/(float)bar_img_n.getHeight();
				
			m.setScale(scal_x, scal_y);
			m.postTranslate(menu_btns[user_choice].x, menu_btns[user_choice].y);
			canvas.drawBitmap(bar_img_w, m, null);

			DrawStringInRect(canvas, menu_btns[user_choice].x, menu_btns[user_choice].y, menu_btns[user_choice].x+menu_btn_width,
					menu_btns[user_choice].y+menu_btn_height, menu_btns[user_choice].str, Color.BLACK, Color.BLUE);
			
			delay=200;
			game_phase++;
		}
		else if (game_phase==3) {
			game_mode=GameModes.START_GAME;	
			game_phase=0;
			delay=0;
			bmd.showBanner();
		}
	}
	
	public static int col_bar_x, col_bar_y, acceleration, bar_width,bar_height, delay_fall, cols_to_fall;
	/**
	 * There are always 4 columns, and the rows are word count / 4, capped at 5. For example, 12
	 * words give 3 rows and 12 bars. 40 words give 5 rows and 20 bars on the board, with 20 words
	 * held back. Bar height leaves Bomda.banner_height free at the bottom for the info bars.
	 */
	public void GameMode_START_GAME(Canvas canvas) {			
		canvas.drawColor(Color.BLACK);
                tek_menu_btn=user_choice;
        		bmd.loadFullScreen();
				col_bar_x=MAX_COL_BAR_X;
				buffer_size=menu_btns[tek_menu_btn].val;
				col_bar_y=buffer_size/col_bar_x;
				if ( col_bar_y>MAX_COL_BAR_Y) col_bar_y=MAX_COL_BAR_Y;
				col_bars=col_bar_x*col_bar_y;				
				bar_width=width/ col_bar_x;
				bar_height=(height-Bomda.banner_height)/ col_bar_y;
				
				//Создание доски
				float scal_x=(float)bar_width/(float)bar_img_n.getWidth();
				float scal_y=(float)bar_height/(float)bar_img_n.getHeight();
				bar_matrix.setScale(scal_x, scal_y);
								
				if (acceleration<1) acceleration=1;
				
				for (int i=0;i<col_bars; i++) {
					bars[i].isHelp=false;
					bars[i].x_cell=i%col_bar_x;
					bars[i].y_cell=i/col_bar_x;
					bars[i].x=bars[i].x_cell*bar_width;
					bars[i].y=bars[i].y_cell*bar_height;
					bars[i].state=BarStates.NORMAL;
				}	
				// All slots are freed so that FillBuffer refills the whole level. Slot states are
				// 0 empty, 1 chosen but not on the board, and 2 on the board; RedrawBmp paints
				// only state 2.
				for (int i=0; i<buffer_size; i++) buffer[i].state=0;					
				FillBuffer();
				
				//перемешиваем полный лист
				for (int i=0; i<buffer_size; i++) {
					int r=rnd.nextInt(buffer_size);
					BufferElem be=buffer[r];
					buffer[r]=buffer[0];
					buffer[0]=be;
				}				
				// The first col_bars words go onto the board as state 2. The rest stay at state 1
				// for Clear to draw from.
				for (int i=0; i<col_bars; i++) {
					bars[i].buf_elem=buffer[i];
					bars[i].buf_elem.state=2;
					bars[i].RedrawBmp();
					canvas.drawBitmap(bars[i].bmp, bars[i].x, bars[i].y, null); 			           			   
				}					
				
				//Init  user_errors, user_words
				user_words=buffer_size;
				user_errors=user_words/4;
				//Draw Info bars
				for (int i=0;i<3;i++) RedrawInfoBar(canvas,i,0);				 
				 //Draw HELP
				if (tek_menu_btn==0){
					toast_text=msg1;
					runOnUiThread(show_toast);
					SetHelp(canvas);
				}				
				
				game_mode=GameModes.WAIT_ANSWER;	
				game_phase=0;
				delay=1000;				
	}

	/**
	 * Another SELECTED bar is searched for only when the tapped bar is not itself selected.
	 * Without one, the tap toggles the tapped bar, so tapping a selected bar again deselects it,
	 * and the mode returns to waiting.
	 */
	public void GameMode_USER_ANSWER(Canvas canvas) {
		
		game_mode=GameModes.WAIT_ANSWER;
		game_phase=0;
		delay=1000;
		int pind=0; boolean find=false;
		if (user_bar[0].state!=BarStates.SELECTED) for (int i=0;i<col_bars; i++) 
			if (bars[i].state==BarStates.SELECTED) {pind=i; find=true; break;}

		if (find==false) {
			if (user_bar[0].state==BarStates.NORMAL) user_bar[0].state=BarStates.SELECTED;
			else user_bar[0].state=BarStates.NORMAL;
			user_bar[0].RedrawBmp();	
			canvas.drawBitmap(user_bar[0].bmp, user_bar[0].x, user_bar[0].y, null);
			playSound(2, 1, 0, 1);
		}
		else {
			user_bar[1]=bars[pind];
			game_phase=0;
			delay= 50;
			// Bars match by question index, not by word, so any two on-board words that share a
			// question index form a valid pair.
			if (bars[pind].buf_elem.vop==user_bar[0].buf_elem.vop) {
				user_bar[0].state=BarStates.SELECTED;
				user_bar[0].RedrawBmp();	
				canvas.drawBitmap(user_bar[0].bmp, user_bar[0].x, user_bar[0].y, null);
				playSound(2, 1, 0, .5f);
				game_mode=GameModes.RIGHT_ANSWER;
			}
			else {
				playSound(3, 1, 0, 1.5f);
				game_mode=GameModes.WRONG_ANSWER;
				// The count drops before WRONG_ANSWER draws, so the flashing info bar already
				// shows the new value.
				user_errors--;
			}
		}	
	}
	
	/**
	 * Phase 0 shows the question text in a rounded box: first a black box p pixels larger on every
	 * side, then the colored box. Phase 1 removes both words, redraws the board and decides what
	 * comes next.
	 */
	public void GameMode_RIGHT_ANSWER(Canvas canvas) {
		if (game_phase==0) {
			String str=vop[user_bar[0].buf_elem.vop];
			tmp_paint.setTextSize((float)width / 10f);
			int w=(int)((float)width*.8f);
			int h=(int)(1.2f*tmp_paint.getTextSize());
			int x=(width - w)/2, y=(height - h)/2, arc=height/50, p=height/100;
			tmp_paint.setTypeface(font1);
			tmp_paint.setColor(Color.BLACK);
			canvas.drawRoundRect(new RectF(x-p, y-p, x+w+p, y+h+p), arc, arc, tmp_paint);
			
			tmp_paint.setColor(color_bar_info);
			canvas.drawRoundRect(new RectF(x, y, x+w, y+h), arc, arc, tmp_paint);
			
			DrawStringInRect(canvas, x, y, x+w, y+h, str, Color.WHITE, Color.BLUE);
			
			delay=1000;
			game_phase++;
		}
		else {
			user_bar[0].Clear();
			user_bar[1].Clear();
			
			tmp_paint.setColor(Color.BLACK);
			// Repainting the board area erases the question box. The info bars lie below this
			// rectangle and are untouched.
			canvas.drawRect(0, 0, width, height-Bomda.banner_height, tmp_paint);
			
			for (int i=0; i<col_bars; i++) 
				if (bars[i].buf_elem.state>0)	canvas.drawBitmap(bars[i].bmp, bars[i].x, bars[i].y, null);
			
			user_words-=2;
			RedrawInfoBar(canvas,2,0);
			
			if (user_words<1) {
				game_mode=GameModes.LEVEL_WIN;
				game_phase=0;
				delay=0;
			}
			else {
				// The tutorial keeps marking a hint pair while more than 6 words remain. At
				// exactly 6 it shows the second message and marks no more.
				if (tek_menu_btn==0) {
				if (user_words>6)SetHelp(canvas);
				if (user_words==6){
			 			toast_text=msg2;
						runOnUiThread(show_toast);
						
				}}
				// Clear may have set bars above the removed words to FALL. Falling runs in 10 ms
				// frames with acceleration bar_height/50, at least 1; for example, a bar height of
				// 96 gives 1.
				if (CheckFalls()) {
					for (int i=0; i<col_bars; i++) bars[i].vel=0;
					BuildZBars();				
					game_mode=GameModes.FALLS;
					acceleration=bar_height/50;
					if (acceleration<1) acceleration=1;
					game_phase=0;
					delay=10;
				}
				else {
					game_mode=GameModes.WAIT_ANSWER;	
					game_phase=0;
					delay=1000;
				}
			}
		}		
	}
	
	public static String toast_text;
	/**
	 * Posted with runOnUiThread because a Toast is shown from the UI thread; it reads toast_text
	 * when it runs, not when it is posted.
	 */
	public static Runnable show_toast=new Runnable() {
		
		@Override
		public void run() {
					Toast toast = Toast.makeText(context, toast_text, Toast.LENGTH_LONG); 
					toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL,0,0);								
					toast.show();
		}
	};

	/**
	 * Old hint marks are cleared and those bars repainted first. A random on-board bar is then
	 * picked, and the first other on-board bar with the same question index becomes its partner.
	 * Both get the hint overlay.
	 */
	public void SetHelp(Canvas canvas) {
		for (int i=0; i<col_bars; i++) if (bars[i].isHelp==true){
			bars[i].isHelp=false;
			bars[i].RedrawBmp();
			canvas.drawBitmap(bars[i].bmp, bars[i].x, bars[i].y, null);
		}
		int r,j;
		do{r=rnd.nextInt(col_bars);}while (bars[r].buf_elem.state<1);		
		for (j=0; j<col_bars; j++) 
			if (j!=r && bars[j].buf_elem.vop==bars[r].buf_elem.vop && bars[j].buf_elem.state>0) break;
		bars[r].isHelp=true;
		bars[j].isHelp=true;
		bars[j].RedrawBmp();	
		bars[r].RedrawBmp();
		canvas.drawBitmap(bars[j].bmp, bars[j].x, bars[j].y, null);
		canvas.drawBitmap(bars[r].bmp, bars[r].x, bars[r].y, null);
	}

	/**
	 * Phases 0 to 3 alternate the WRONG look with a red error bar, then the NORMAL look with the
	 * usual color. The 50 ms delay set by USER_ANSWER is kept, so each flash lasts 50 ms. Ending
	 * on NORMAL also deselects both bars. After phase 3, the remaining error count decides between
	 * losing and waiting.
	 */
	public void GameMode_WRONG_ANSWER(Canvas canvas) {	
			
			BarStates bs;
			if (game_phase%2==0) {
				RedrawInfoBar(canvas,0, Color.RED);
				bs=BarStates.WRONG;
			}
			else  {
				RedrawInfoBar(canvas,0, 0);
				bs=BarStates.NORMAL;				
			}
			
			for (int i=0; i<2;i++) {
				user_bar[i].state=bs;
				user_bar[i].RedrawBmp();
				canvas.drawBitmap(user_bar[i].bmp, user_bar[i].x, user_bar[i].y, null);
			}
			
			game_phase++;
			if (game_phase==4) {
				if (user_errors<1) {
					game_mode=GameModes.LEVEL_LOSE;	
					game_phase=0;
					delay=0;
				}
				else {
					game_mode=GameModes.WAIT_ANSWER;	
					game_phase=0;
					delay=1000;
				}
			}	
	}
	
	/**
	 * Indexes of falling on-board bars, sorted so the bar lowest on screen comes first. Lower bars
	 * then move and land before the bars above test against them.
	 */
	public static final int[] z_bars=new int[IntuitionActivity.MAX_COL_BARS];
	public static int col_z_bars;
	public void BuildZBars() {
		col_z_bars=0;
		for (int i=0; i<col_bars; i++) 
			if (bars[i].state==BarStates.FALL && bars[i].buf_elem.state>0) {
				z_bars[col_z_bars]=i;
				col_z_bars++;
			}
		// Bubble sort on y, largest first; col_z_bars-1 passes are enough to order the list.
		for (int i=0; i<col_z_bars-1;i++) for (int j=0; j<col_z_bars-1; j++) {			
			if (bars[z_bars[j]].y<bars[z_bars[j+1]].y) {
				int t=z_bars[j];
				z_bars[j]=z_bars[j+1];
				z_bars[j+1]=t;				
			}
		}
	}

	/**
	 * Each frame, every falling bar gains acceleration in speed. The band from its old top down by
	 * twice the new speed is painted black, which clears the strip the moved bitmap no longer
	 * covers.
	 */
	public void GameMode_FALLS(Canvas canvas) {
		boolean need_z_rebuild=false;
		for (int z=0; z<col_z_bars; z++) {
			int i=z_bars[z];
			bars[i].vel+=acceleration;
			tmp_paint.setColor(Color.BLACK);
			canvas.drawRect(bars[i].x , bars[i].y, bars[i].x+ bar_width,bars[i].y+bars[i].vel*2, tmp_paint);
			
			bars[i].y+=bars[i].vel;
			
			//Проверяем все линейки и определяем, не упала ли бара на них или на дно
			for (int j=0;j<col_bars;j++) {
				// A bar lands when its bottom edge reaches the top of a resting on-board bar in
				// its column, or the bottom of the grid. It then snaps to the cell row that
				// contains its top edge; for example, a bar height of 96 and y=250 give row 2 and
				// y=192.
				if (bars[j].state==BarStates.NORMAL && bars[j].buf_elem.state>0 && bars[j].x_cell==bars[i].x_cell && bars[i].y+bar_height >= bars[j].y) 
					bars[i].state=BarStates.NORMAL;
				if (bars[i].y+bar_height >= bar_height* col_bar_y) bars[i].state=BarStates.NORMAL;
					
				if (bars[i].state==BarStates.NORMAL) {
					bars[i].y_cell=bars[i].y/bar_height;
					bars[i].y=bars[i].y_cell*bar_height;
					need_z_rebuild=true;
					
					break;
				}
			}
			canvas.drawBitmap(bars[i].bmp, bars[i].x, bars[i].y, null);
		}	
		// A thud plays if any bar landed this frame. The order is rebuilt only while bars are
		// still falling; otherwise play returns to waiting.
		if (need_z_rebuild)  {				
			playSound(4, 1, 0, 1.5f);
		}
		if (CheckFalls()==false) {
			game_mode=GameModes.WAIT_ANSWER;	
			game_phase=0;
			delay=1000;
		}
		else if (need_z_rebuild) BuildZBars();
	}
	
	/**
	 * Phases 0 to 19 draw the text at 60 ms intervals, sized width/5/(20-phase); on an 800-wide
	 * screen it grows from 8 to 160. The final size then holds for 2.5 s, and phase 20 returns to
	 * the level menu.
	 */
	public void GameMode_LEVEL_WIN(Canvas canvas) {
		if (game_phase==20) {
			game_mode= GameModes.MENU_LEVELS;
			game_phase=0;
			delay=0;
		}
		else {
			if (game_phase==0) {
				playSound(5, 1, 0, 1);
				// The next button is unlocked and its flag saved under "l" plus its index, which
				// StartInit reads back.
				if (tek_menu_btn<menu_btns.length-1) {
					menu_btns[tek_menu_btn+1].enabled=true;
					SharedPreferences.Editor editor = settings.edit();
		        	editor.putBoolean("l"+String.valueOf(tek_menu_btn+1), true);
		        	editor.commit();
				}				
				delay=60;
				bmd.hideBanner();
			}
			tmp_paint.setTextSize((float)width / 5f / (float)(20-game_phase));			
    		tmp_paint.setTypeface(font1);

    		int w=(int)((float)width*.8f);
    		int h=(int)(1.2f*tmp_paint.getTextSize());	
			int x=(width - w)/2, y=(height - h)/2;

			canvas.drawColor(Color.BLACK);				 
			
			DrawStringInRect(canvas, x, y, x+w, y+h, win_str, Color.WHITE, color_bar_info);
			game_phase++;
			if (game_phase==20) {
				// The full-screen flag is set for every level except the first button.
				if (tek_menu_btn > 0) {
					need_show_fullscreen = true;
				}
				delay=2500;
			}
		}
	}
	
	/**
	 * Phase 0 turns every on-board bar WRONG and sets the batch size to a sixth of them, at least
	 * 1; for example, 12 bars drop 2 at a time. delay_fall starts above 100, so the first batch
	 * starts at once. Later batches start each time the accumulated 10 ms frame delays pass 100.
	 */
	public void GameMode_LEVEL_LOSE(Canvas canvas) {
		if (game_phase==2) {
			game_mode= GameModes.MENU_LEVELS;
			game_phase=0;
			delay=0;
		}
		else {
			if (game_phase==0) {
				playSound(6, 1, 0, 1);
				bmd.hideBanner();				
				delay=10;
				delay_fall=1100;
				game_phase++;
				acceleration=height/100;
				if (acceleration<1) acceleration=1;
				int col_live_bars=0;
				for (int i=0; i<col_bars; i++)
					if (bars[i].buf_elem.state>0) {
						bars[i].state=BarStates.WRONG;
						bars[i].RedrawBmp();
						col_live_bars++;
					}
				cols_to_fall=col_live_bars/6;
				if (cols_to_fall==0) cols_to_fall=1;
			}
			delay_fall+=delay;
			if (delay_fall>100) {
				delay_fall=0;
				int[] bars_ndx=new int[MAX_COL_BARS];
				int bars_len=0;				
				for (int i=0; i<col_bars; i++)
					if (bars[i].buf_elem.state>0 && bars[i].state!=BarStates.FALL) {
						bars_ndx[bars_len]=i;
						bars_len++;
					}
				//Случайная перестановка. Так что первые элементы будут начинать падать
				for (int i=0; i<bars_len; i++) {
					int n=rnd.nextInt(bars_len);
					int t=bars_ndx[n];
					bars_ndx[n]=bars_ndx[0];
					bars_ndx[0]=t;
				}
				int m=Math.min(bars_len, cols_to_fall);
				if (m>0)
					for (int i=0; i<m; i++) {
						int n=bars_ndx[i];
						bars[n].state=BarStates.FALL;
						bars[n].vel=0;
					}
			}
							
			canvas.drawColor(Color.BLACK);				 
			for (int i=0;i<col_bars;i++) 
				if (bars[i].buf_elem.state>0 && bars[i].state!=BarStates.FALL) 
					canvas.drawBitmap(bars[i].bmp, bars[i].x, bars[i].y, null);		
			
    		//Падение с ускорением
			boolean end=false;
			// Falling bars accelerate by height/100 per frame. A bar is removed once it passes the
			// bottom of the screen, and when none remains the losing text is shown for 2 s, after
			// which phase 2 returns to the level menu.
			for (int i=0;i<col_bars;i++) {
				if (bars[i].buf_elem.state>0 && bars[i].state==BarStates.FALL) { 
					bars[i].vel+=acceleration;
					bars[i].y+=bars[i].vel;
				
					if (bars[i].y > height) {
						bars[i].buf_elem.state=0;
						end=true;
						for (int j=0; j<col_bars;j++) {
							if (bars[j].buf_elem.state>0) {end=false;break;}
						}
					}
					canvas.drawBitmap(bars[i].bmp, bars[i].x, bars[i].y, null);		
				}
			}

			if (end) {
				String str="\u041d\u0415\u0423\u0414\u0410\u0427\u0410";
				tmp_paint.setTextSize((float)width / 5f);			
	    		tmp_paint.setTypeface(font1);

	    		int w=(int)((float)width*.8f);
	    		int h=(int)(1.2f*tmp_paint.getTextSize());	
				int x=(width - w)/2, y=(height - h)/2;
				DrawStringInRect(canvas, x, y, x+w, y+h, str, Color.WHITE, Color.RED);
				delay=2000;
				game_phase++;
			}
		}
	}

	/**
	 * Words that are off the board are ignored, so a cleared cell left in FALL state does not
	 * count.
	 */
	public boolean CheckFalls() {
		for (int i=0; i<col_bars; i++) 
			if (bars[i].state==BarStates.FALL && bars[i].buf_elem.state>0) return true;
		return false;
	}
	
	/**
	 * One grid cell with its own pre-rendered bitmap. x and y are its pixel position, x_cell and
	 * y_cell its grid position, and vel its fall speed in pixels per frame.
	 */
	class Bar{
		Bitmap bmp;
		BarStates state;
		int x,y, x_cell,y_cell,vel;
		BufferElem buf_elem;
		boolean isHelp=false;
		/**
		 * Only on-board words (state 2) are painted. The SRC transfer mode with a transparent
		 * color replaces the pixels instead of blending, so the bitmap is fully cleared first.
		 * FALL and NORMAL share the normal image. bar_matrix scales images to the current bar
		 * size, so the rest of the larger bitmap stays transparent.
		 */
		public void RedrawBmp(){
			if (buf_elem.state==2) {
				tmp_canvas.setBitmap(bmp);
				tmp_canvas.drawRect(0, 0, bmp.getWidth(), bmp.getHeight(), trans_paint);
				Bitmap btmp;
				switch(state) {
				case SELECTED: btmp=bar_img_s; break;
				case WRONG: btmp=bar_img_w; break;
				default: btmp=bar_img_n; 
				}
				tmp_canvas.drawBitmap(btmp, bar_matrix, null);
				
				tmp_paint.setTextSize((float)width / 22f);			
				if (width >= 400) tmp_paint.setTypeface(font2);
				else tmp_paint.setTypeface(Typeface.DEFAULT);
				DrawStringInRect(tmp_canvas, 0, 0, bar_width, bar_height, buf_elem.str, Color.BLACK, Color.BLACK);
			    if (isHelp==true) 	tmp_canvas.drawBitmap(bar_img_h, bar_matrix, null);
			}				
		}
		
		//Присваивает новую бару крайней нижней в столбце и устанавливает состояние FALL, если надо
		//Назначает новый объект в клетку и флаг, если он не первый в колонне
		public void Clear() {
			buf_elem.state=0;
			isHelp=false;
			int i;
			for (i=0;i<col_bars;i++) if (bars[i].buf_elem.state>0 && bars[i].x_cell==x_cell && bars[i].y_cell<y_cell) 
				bars[i].state=BarStates.FALL;			
			
			// user_words has not yet been reduced for this pair. For example, with 40 words and 20
			// cells, the tenth match still sees 22 and refills, which uses the last two held-back
			// words. From the eleventh match on, cells stay empty. A refilled bar starts one row
			// above the grid, or two rows if another bar in this column is already waiting at row
			// -1.
			if (user_words>col_bars){
				int[] m=new int[buffer_size];
				int m_len=0;
				//Поиск свободной в буфере
				for (i=0; i<buffer_size; i++) if (buffer[i].state==1) {m[m_len]=i; m_len++; }
				//replace
				int r=rnd.nextInt(m_len);
				buf_elem=buffer[m[r]];
				buf_elem.state=2;
				state=BarStates.FALL;
				y_cell=-1;
				for (i=0; i<col_bars;i++)
					if (bars[i].x_cell==x_cell && bars[i].y_cell==-1 && bars[i]!=this) y_cell=-2;
				y=y_cell*bar_height;
				RedrawBmp();
			}
			else {
				// An emptied cell gets a black bitmap, and its word state 0 keeps it out of
				// drawing, hit-tests and falls.
				tmp_canvas.setBitmap(bmp);
				tmp_canvas.drawColor(Color.BLACK);
				state=BarStates.NORMAL;
			}
		}
	}
	
	/**
	 * 20 bars cover the largest grid of 4 columns by 5 rows.
	 */
	public static final Bar[] bars=new Bar[IntuitionActivity.MAX_COL_BARS];
	public static int col_bars;	
	public static final int MAX_COL_BARS=20, MIN_COL_BAR_Y=3, MAX_COL_BAR_Y=5, MAX_COL_BAR_X=4;
	/**
	 * Word counts per level. Each is even because FillBuffer fills slots in pairs, and the largest
	 * sets MAX_BUFFER_SIZE.
	 */
	public static int[] level_vals={12, 16,20,24,28,32,36,40};
	public static int[] idSound;
    protected static SoundPool sounds;
    public static int sound=1;
    
	public void StartInit() {
		
		font1=Typeface.createFromAsset(assets, "fnt/hondac.ttf");
		font2=Typeface.createFromAsset(assets, "fnt/frank.ttf");
		
		// The left board gets difficulty 0 and the right board 1. The values 24 and 32 take a
		// different word suffix string.
		for (int w=0; w<2;w++)
			for (int c=0;c<level_vals.length; c++) {
				int n=c+level_vals.length*w;
				menu_btns[n]=new MenuBtn();
				menu_btns[n].diff=w;
				menu_btns[n].val=level_vals[c];				
				String words=" \u0441\u043b\u043e\u0432";
				if (menu_btns[n].val==24 || menu_btns[n].val==32) words=" \u0441\u043b\u043e\u0432\u0430";
				menu_btns[n].str=String.valueOf(menu_btns[n].val)+words;
		}
		//Init SharedPreferences
		settings = getPreferences(MODE_PRIVATE);

		sound=settings.getInt("snd", 1);
		// Unlock flags are read for buttons 1 to 15. Buttons 0 and 8, the first of each board, are
		// always open.
		for (int i=1; i<menu_btns.length; i++) menu_btns[i].enabled = settings.getBoolean("l"+String.valueOf(i), false);
		menu_btns[0].enabled=true;
		menu_btns[menu_btns.length/2].enabled=true;
		
		for (int i=0; i<MAX_BUFFER_SIZE; i++) buffer[i]=new BufferElem();
		
		//Create images
		bar_img_n=LoadImage("bar_n.png"); 
		bar_img_w=LoadImage("bar_w.png"); 				
		bar_img_s=LoadImage("bar_s.png");
		bar_img_f=LoadImage("bar_f.png"); 
		bar_img_h=LoadImage("bar_h.png"); 
		color_bar_info=Color.parseColor("#45973F"); 
		menu_levels_img=LoadImage("menu_levels.png"); 
		//Sound icons
		bmp_sound[0]=LoadImage("sound_off.png");
		bmp_sound[1]=LoadImage("sound_on.png"); 
		bmp_site=LoadImage("site.png");
		
		// The icon height is a 4.5th of the screen height; for example, a 480 px screen and a 64
		// px icon give a scale of about 1.67 and a 106 px icon.
		icon_scal=(float)height/(float)bmp_sound[0].getHeight()/4.5f;//иконка в 4.5 раза меньше высоты экрана
		s_margin=(int)((float) height*.01f);
		
		int tw=(int)(icon_scal*bmp_sound[0].getWidth()), th=(int)(icon_scal*bmp_sound[0].getHeight());
		
		sound_x=width-tw-s_margin; sound_y=height-th-s_margin;
	
		site_width=(int)(icon_scal*bmp_site.getWidth());
		
		if (fon_img!=null) fon_img.recycle();
		
		// The menu background is composed once at 800x480 from two assets and stretched by
		// fon_matrix when drawn.
		fon_img=Bitmap.createBitmap(800, 480, Bitmap.Config.RGB_565);
		tmp_canvas.setBitmap(fon_img);
		Bitmap tmp_bmp=LoadImage("menu_fon.jpg");		
		tmp_canvas.drawBitmap(tmp_bmp, 0, 0, null);
		tmp_bmp.recycle();		
		tmp_bmp=LoadImage("menu_text.png");		
		tmp_canvas.drawBitmap(tmp_bmp, 0, 0, null);
		tmp_bmp.recycle();
		
		// The bottom strip is split into a left info bar, a middle part of Bomda.banner_width, and
		// a right info bar.
		info_bar_width=(width - Bomda.banner_width)/2 ;
		final int max_bar_width=width/MAX_COL_BAR_X;
		final int max_bar_height=(height-Bomda.banner_height)/MIN_COL_BAR_Y;//подразумеваем минимум 3 линейки по вертикали
	   	// Each bar bitmap is sized for the largest bar (4 columns, 3 rows), so every level fits
	   	// without reallocation.
	   	for (int i=0;i<MAX_COL_BARS;i++) {bars[i]=new Bar(); bars[i].bmp=Bitmap.createBitmap(max_bar_width, max_bar_height, Bitmap.Config.ARGB_8888);}
	
	   	trans_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	   	trans_paint.setColor(Color.TRANSPARENT);
	   	rnd=new Random();
	   	otv=LoadBinWords(R.raw.otv);
	   	LoadVops();
	   	
	   	// One stream at a time; playSound stops the previous sound before starting a new one.
	   	sounds=new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		String[] snds={"click0.mp3","click1.mp3","click2.ogg", "wrong.mp3", "stuk.mp3","win.mp3", "loss.mp3"};
		idSound=new int[snds.length];
		for (int i=0; i<idSound.length; i++) {
			// SoundPool keeps its own copy of the descriptor, so the asset's is closed after load.
			try {AssetFileDescriptor afd=assets.openFd("mfx/"+snds[i]); idSound[i]=sounds.load(afd,1); afd.close();} 
			catch (IOException e) {e.printStackTrace();}
		}
		System.gc();
	}
	
	/**
	 * id indexes the sound list loaded in StartInit. Nothing plays while sound is 0.
	 */
	public void playSound(int id,float vol,int loop,float rate){
		
		if (sound!=0) {
			sounds.stop(play);
			play=sounds.play(idSound[id], vol, vol, 0, loop, rate);
		}
	}
	

	/**
	 * state is 0 for an empty slot, 1 for a word chosen but not shown, and 2 for a word on the
	 * board. otv holds the packed word, vop its question index, and str the decoded text.
	 */
	class BufferElem{
		int state;
		long otv;
		int vop;
		String str;
	}

	/**
	 * i selects the section: 0 is the left error count, 1 the middle title and 2 the right word
	 * count. info_color 0 means color_bar_info, so fully transparent black cannot be requested.
	 */
	public void RedrawInfoBar(Canvas canvas, int i, int info_color)
	{
		int bar_y=height - Bomda.banner_height ;
		int p = 2;
		if (info_color == 0)
			info_color = color_bar_info;

		tmp_paint.setTypeface(font1);
		if (i == 0) {
			String str1 = str_user_error + String.valueOf(user_errors);
			tmp_paint.setTextSize((float) info_bar_width / 5f);
			tmp_paint.setColor(info_color);
			canvas.drawRect(0, bar_y, info_bar_width - p , height , tmp_paint);
			DrawStringInRect(canvas, 0, bar_y, info_bar_width - p , height,
					str1, Color.WHITE, Color.WHITE);
		}

		if (i == 2) {
			String str2 = str_user_words + String.valueOf(user_words);
			tmp_paint.setTextSize((float) info_bar_width / 5f);
			tmp_paint.setColor(info_color);
			canvas.drawRect(info_bar_width+Bomda.banner_width + p, bar_y, width, height, tmp_paint);
			DrawStringInRect(canvas, info_bar_width+Bomda.banner_width + p, bar_y, width,
					height, str2, Color.WHITE, Color.WHITE);
		}
		
		if (i == 1) {		
			tmp_paint.setTextSize((float) Bomda.banner_width / 10f);
			tmp_paint.setColor(info_color);
 			canvas.drawRect(info_bar_width , bar_y, info_bar_width+Bomda.banner_width, height, tmp_paint);
			DrawStringInRect(canvas, info_bar_width, bar_y, info_bar_width+Bomda.banner_width, height, str_title_game, Color.WHITE,
			Color.BLUE);
		}
		
	}
		
	/**
	 * Static initializers run in source order; level_vals is set earlier, so this reads the
	 * largest level, 40.
	 */
	public static final int MAX_BUFFER_SIZE=level_vals[level_vals.length-1];
	public static final BufferElem[] buffer=new BufferElem[MAX_BUFFER_SIZE];
	/**
	 * Empty slots among the first buffer_size are collected, then filled two at a time with words
	 * of the same question. buffer_size is even and every slot starts empty, so each pair has two
	 * slots.
	 */
	public void FillBuffer(){
		int bfs_len=0; int[] bfs=new int[buffer_size];
		for (int i=0; i<buffer_size; i++) 
			if (buffer[i].state==0) {
				bfs[bfs_len]=i; 
				bfs_len++;
			}
		for (int i=0; i<bfs_len; i+=2) {
			boolean ok;
			int rnd_otv1, rnd_otv2,v_cat,vop_n;
			do {
				rnd_otv1=rnd.nextInt(otv.length);
				// vop_ndx holds the last answer index of each question in ascending order, so the
				// first entry not below the random index is its question. For example, vop_ndx {4,
				// 9} maps index 6 to question 1.
				for (vop_n=0;vop_ndx[vop_n]<rnd_otv1;vop_n++);				
				v_cat=vop_cat[vop_n];
				ok=true;
				// On the left board, questions whose difficulty flag is set are rejected. Other
				// rejections: a question in the same nonzero category as a different question
				// already chosen, and a word already in the buffer.
				if (menu_btns[tek_menu_btn].diff !=1) {
					if (vop_diff[vop_n]!=0) ok=false;
				}
				if(ok)
				for (int j=0; j<buffer_size; j++) if (buffer[j].state>0){
					//Проверяем вопросы одной категории (кроме нулевой)
					if (v_cat!=0 && v_cat==vop_cat[buffer[j].vop] && buffer[j].vop!=vop_n) {ok=false; break;}
					if (otv[rnd_otv1]==buffer[j].otv) {ok=false; break;}
				}

			} while (ok==false);

			// The second word comes from the same question's answer range. With vop_ndx {4, 9} and
			// question 1, min=5 and max=5, so indexes 5 to 9 are possible. It must differ from the
			// first word and from every word already chosen.
			int min, max;
    		if (vop_n>0) {
    			min=vop_ndx[vop_n-1]+1;
    			max=vop_ndx[vop_n]-min+1;
    		}
    		else {
    			min=0;
    			max=vop_ndx[vop_n]+1;
    		}
			
			do{
				rnd_otv2=rnd.nextInt(max)+min;
				ok=true;
				if (rnd_otv1==rnd_otv2) ok=false;
				else for (int j=0; j<buffer_size; j++)
					if ( buffer[j].state>0 && otv[rnd_otv2]==buffer[j].otv) {ok=false; break;}
			} while(ok==false);
			
			buffer[bfs[i]].otv=otv[rnd_otv1];
			buffer[bfs[i+1]].otv=otv[rnd_otv2];			
			buffer[bfs[i]].vop=vop_n;
			buffer[bfs[i+1]].vop=vop_n;			
			buffer[bfs[i]].state=1;
			buffer[bfs[i+1]].state=1;
			buffer[bfs[i]].str=DecodeBinWord(buffer[bfs[i]].otv);
			buffer[bfs[i+1]].str=DecodeBinWord(buffer[bfs[i+1]].otv);
		}
	}
	
	/**
	 * Splits height into col lines of text_size with equal gaps and returns each baseline. For
	 * example, height 100, 2 lines and text size 20 give a gap of 20 and baselines 40 and 80.
	 */
	public int[] CalcHeights(float height, int col, float text_size){
		int[] res=new int[col];	
		float gap=(height-col*text_size)/(col+1);
		for (int i=0; i<col; i++)
			res[i] = (int)(gap*(i+1)+ text_size*(i+1));
		return res;
	}
	
	/**
	 * Uses the size and typeface already set on tmp_paint, so callers set them first. The baseline
	 * uses 0.75 of the text size as the letter height; for example, a rectangle from 0 to 100 with
	 * size 40 gives y=65. Wider text is squeezed to 90% of the width. A different cl2 draws a
	 * second copy on top, offset by 5% of the size (at least 1 px). The scale resets afterwards,
	 * but the color stays changed.
	 */
	public void DrawStringInRect(Canvas canvas, float x1, float y1, float x2, float y2, String str, int cl1, int cl2){          
	    float y, x, tw, wid, shadow=.05f*tmp_paint.getTextSize();
	    if (shadow<1)shadow=1;
	    
	    float ts= .75f*tmp_paint.getTextSize();
	    y=(y2-y1-ts)/2f + y1 + ts;	   
	    tw=GetTextWidth(tmp_paint, str);
	    wid=(x2-x1)*.9f;
	    //Сжимаем текст по ширине, если он не помещается
	    if (tw>wid) {
	    	float scal=wid/tw;
	    	tmp_paint.setTextScaleX(scal);
	    	tw*=scal;
	    }
	    x=x1+(x2-x1-tw)/2f;
	    tmp_paint.setColor(cl1);
        canvas.drawText(str, x, y, tmp_paint);
		if (cl1!=cl2) {
			tmp_paint.setColor(cl2);
			canvas.drawText(str, x+shadow, y+shadow, tmp_paint);
		}
		tmp_paint.setTextScaleX(1);
	}
	
	/**
	 * Sum of the per-character advance widths.
	 */
	public float GetTextWidth(Paint paint, String text) {
		float[] w=new float[text.length()];
		paint.getTextWidths(text, w);
		float wt=0;
		for (int i=0; i<text.length(); i++) wt+=w[i];
		return wt;
	}
	
	public static final Bar[] user_bar=new Bar[2];
	public static int user_words, user_errors, user_choice;
	public static long[] otv;
	public static String[] vop;
	public static short[] vop_ndx;
	public static byte[] vop_cat, vop_diff;
	
	/**
	 * Each record is 21 bytes: a big-endian short (the last answer index), 18 bytes of text, and a
	 * category byte. buf[0] is the text length. A '#' in buf[1] flags the question as difficult,
	 * and the text then starts one byte later and is one byte shorter. The text is decoded as
	 * Windows-1251, and a read error stops loading early.
	 */
	public void LoadVops() {
		InputStream inputStream = getResources().openRawResource(R.raw.vop);
		DataInputStream bis = new DataInputStream(inputStream);
		int len=0;
		try { len=inputStream.available()/21; } catch (IOException e1) { e1.printStackTrace();}
		byte[] buf=new byte[18];
		vop=new String[len]; vop_ndx=new short[len]; vop_cat=new byte[len]; vop_diff=new byte[len];
		for(int i=0; i<len; i++){
			try {
				vop_ndx[i]=bis.readShort();				
				bis.read(buf);
				if (buf[1]=='#') vop_diff[i]=1; else vop_diff[i]=0;				
				vop[i]=new String(buf, vop_diff[i]+1, buf[0]-vop_diff[i], "Cp1251");
				vop_cat[i]=bis.readByte();				
			} 
			catch (IOException e) {break;}
		}
		try { bis.close(); } catch (IOException e) { e.printStackTrace(); }
	}
	
	/**
	 * Reads the resource as 8-byte big-endian longs, one packed word each.
	 */
	public long[] LoadBinWords(int id) {
    	Resources r=getResources();
        InputStream inputStream = r.openRawResource(id);
        DataInputStream bis = new DataInputStream(inputStream);
        int len=0;        
		try { len=inputStream.available()/8; } catch (IOException e1) { e1.printStackTrace();}
		long[] res=new long[len];		
		for(int i=0; i<len; i++){
			try {res[i]=bis.readLong();} 
			catch (IOException e) {break;}
		}
		try { bis.close(); } catch (IOException e) { e.printStackTrace(); }
        return res;        
	}
	
	//Старшие 4 бита - длина слова, далее по 5 бит на букву
	public String DecodeBinWord(long bin) {
		// Letters are read starting from the least significant bits. Shifting left by 64-5(i+1)
		// puts letter i at the top, and >>>59 brings it down to 0..31. For example, i=0 shifts
		// left by 59 and back, keeping the lowest 5 bits.
		long len=(bin >>> 60);
		String res="";
		long tmp;
		for (int i=0; i<len; i++) {
			tmp=(bin<<(64-(i+1)*5)>>>59);
			res+=String.valueOf(buks[ (byte) tmp]);
		}
		return res;
	}
	
	/**
	 * Reads from the gfx folder of the assets and returns null when the file cannot be read, which
	 * is why the logo screen checks for null.
	 */
	public Bitmap LoadImage(String filename){
		Bitmap bitmap = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		
		InputStream is;
		try {
			is = assets.open("gfx/"+filename);
			InputStream buffer = new BufferedInputStream(is);
			bitmap = BitmapFactory.decodeStream(buffer, null, opts);
			buffer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}		

	/**
	 * Each created surface starts a new DrawThread, and each destroyed one stops it. The game
	 * state lives in static fields, so drawing resumes in the same mode.
	 */
	public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {
		private DrawThread drawThread;
		
		public MySurfaceView(Context context) {
			super(context);
			getHolder().addCallback(this);
		}
		
		public void surfaceCreated(SurfaceHolder holder) {
			IntuitionActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
			drawThread=new DrawThread(getHolder(), getResources());
			drawThread.setRunning(true);
			drawThread.start();			
		}
		
		public void surfaceDestroyed(SurfaceHolder holder) {
			// The sound pool exists only once StartInit has run on the logo screen.
			if (sounds!=null) sounds.stop(play);	
			boolean retry = true;
			// Stops the draw thread: delay and pause are cleared so the wait loop cannot hold
			// join, then restored so the same screen resumes when the surface comes back; a
			// delay that the thread set for a new screen meanwhile is kept.
			boolean old_pause=pause;int old_delay=delay;
			delay=0; pause=false; tmp_delay=0;
			drawThread.setRunning(false);
			while (retry) {
				try {
					drawThread.join();
					retry = false;}
				catch (InterruptedException e) {}
			}	
			if (delay==0) delay=old_delay;
			pause=old_pause;			
		}
		
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
		
		/**
		 * Only finger-down positions are recorded; a newer tap overwrites one the draw thread has
		 * not read yet. Returning true keeps the rest of the gesture coming to this view.
		 */
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction()==MotionEvent.ACTION_DOWN) {				
				touch_x=(int)event.getX();
				touch_y=(int)event.getY();
			}
			return true;
		}
	}

	/**
	 * val is the word count, diff is 0 on the left board and 1 on the right, and x and y are set
	 * by the level menu layout.
	 */
	class MenuBtn{
		String str;
		int x;
		int y;
		int  val, diff;
		boolean enabled;
	}
	
	/**
	 * Two boards of eight levels give 16 buttons.
	 */
	public static final int COL_MENU_BTN=level_vals.length*2;
	public static final MenuBtn[] menu_btns= new MenuBtn[COL_MENU_BTN];
}
