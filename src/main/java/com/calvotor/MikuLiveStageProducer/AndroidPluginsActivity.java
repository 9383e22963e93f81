/*
 * Hosts the Unity player inside an Android activity and gives it methods to call: text texture
 * drawing, fonts, locale and version info, a pool of five overlay WebViews, a progress dialog, an
 * alert, network state, mail, CARController setup, and small store and launch-URI files. onCreate
 * sets these up in order: CARController first, then launch-URI parameters and stored store values
 * read through one shared FileIO, then the package version, the player and the WebViews. Most
 * setters record values in fields and post the view work to the UI thread, so callers learn
 * results by polling flags or getters. Pages send strings back through a hand-off queue that
 * WebViewMessagePoll drains. FileIO is pointed at a named file with FileIoSetName before each read
 * or write, so that call must come first.
 */
package com.calvotor.MikuLiveStageProducer;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.calvotor.MikuLiveStageProducer.File.FileIO;
import com.calvotor.MikuLiveStageProducer.ProgressDialog.ProgressDialogPlugin;
import com.calvotor.MikuLiveStageProducer.font.CustomUnityPlayer;
import com.calvotor.MikuLiveStageProducer.store.InAppBillingManager;

import java.util.Locale;
import java.util.concurrent.SynchronousQueue;

import jp.co.CAReward_Ack.CARController;
import jp.co.calvotor.noah.unity.NoahUnityActivity;

public class AndroidPluginsActivity extends NoahUnityActivity
{
    private static final String TAG = "RRAndroidPluginActivity";
	private KeyguardManager _KeyguardManager;
	/**
	 * Set from the keyguard in onCreate and onResume; while true, onResume runs pause handling and
	 * onWindowFocusChanged finishes the resume once focus returns.
	 */
	private boolean _bScreenLocked			= false;			/**< 画面ロックフラグ */
	
	/**
	 * Assigned in onCreate and used by the lazy FileIO creation in the UI-thread runnables.
	 */
	protected static AndroidPluginsActivity instance;
	
	/**
	 * Size of every per-WebView array below, so valid indexes run 0 to 4; any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static int mWebViewObjMax = 5;
	private WebView[] mWebView				= new WebView[mWebViewObjMax];
	/**
	 * Static scratch value holding the slot number while each WebViewClient is built; the client
	 * copies it into its own field at construction.
	 */
	private static int webview_index		= 0;
	/**
	 * Margins last applied to each WebView, in px; they start at 0, so a first update with
	 * all-zero margins changes no layout.
	 */
	private int []mWebViewLeftMargin		= new int[mWebViewObjMax];
	private int []mWebViewTopMargin			= new int[mWebViewObjMax];
	private int []mWebViewRightMargin		= new int[mWebViewObjMax];
	private int []mWebViewBottomMargin		= new int[mWebViewObjMax];
	/**
	 * True once a URL has been sent to that slot; after that, WebViewUpdate loads again only when
	 * asked.
	 */
	private boolean []mWebViewInitialLoad	= new boolean[mWebViewObjMax];
	/**
	 * False while a load is pending and true after onPageFinished; read by WebViewGetUrlLoadFlg.
	 */
	private boolean []mWebViewURLLoadflg	= new boolean[mWebViewObjMax];
	
	private float dialog_x;
	private float dialog_y;

	private ProgressDialogPlugin dialog;
    private String mTitle;
    private String mMessage;
    
	private Context mcontext = this;
    
    private Handler mhandler = new Handler();
    
    /**
     * Last background colour applied per slot; it starts at 0, which equals Color.TRANSPARENT, the
     * colour set in onCreate.
     */
    private int []m_color = new int[mWebViewObjMax];
    
    private int m_versionCode = 0;
    private String m_versionName = "";
    
    /**
     * 0 after SetAlertDialog and 1 once OK is pressed; volatile so that a caller polling from
     * another thread sees the UI-thread write.
     */
    private volatile int m_alert_state;
    private String m_alert_title;
    private String m_alert_message;
    
    /**
     * Launch-URI query values cid and serial, filled from an incoming view intent or from the copy
     * saved in the file SF.ad.
     */
    private String m_scheme_cid;
    private String m_scheme_serial;
    private boolean m_scheme_flg;

    /**
     * Store values loaded from the files KSS.ad, KSD.ad and KSU.ad; volatile because UI-thread
     * runnables write them while getters may run on other threads.
     */
    private volatile String m_signature = null;        
    private volatile String m_signed_data = null;      
    private volatile String m_username = null;              

    /**
     * Completion flags for StoreDataLoad and StoreDataStateLoad, plus the state result; each load
     * sets its flag to false and then to true when its UI runnable finishes.
     */
    private volatile boolean m_store_savedata_load_flg;         
    private volatile boolean m_store_savedata_state_load_flg;   
    private volatile boolean m_store_savedata_state_flg;        

    // Our interface to the Unity3D player
    private CustomUnityPlayer unityPlayer;


    public void SetTexture(int texID ,String tex_string 
                             ,int texture_width ,int texture_height 
                             ,int max_width ,int max_height 
                             ,int align_h ,int align_v 
                             ,int font_size ,int space ,int gl_tex_id ,boolean wrap)
    {
        // Pass-through to the player, which draws the string into texture texID; the text APIs
        // below work the same way.
        unityPlayer.SetTexture( texID ,tex_string 
                             ,texture_width ,texture_height 
                             ,max_width ,max_height 
                             ,align_h ,align_v 
                             ,font_size ,space ,gl_tex_id ,wrap );
    }

    public String getLanguage()
    {
        // Returns the default locale's language code, for example "ja".
        return Locale.getDefault().getLanguage();
    }
	
    public String getCountry()
    {
        return Locale.getDefault().getCountry();
    }

    public void RemoveTexture(int texID)
    {
        unityPlayer.RemoveTexture( texID );
    }

    public float GetTextWidth(String input_text, int font_size)
    {
        return unityPlayer.GetTextWidth(input_text ,font_size );
    }

    public float GetTextHeight(String input_text, int font_size ,int max_width ,int space ,boolean wrap)
    {
        return unityPlayer.GetTextHeight( input_text, font_size , max_width , space , wrap );
    }

    public void SetFont( String filename )
    {
        // Builds the asset path from the name, so "Main" loads "Common/Main.OTF"; a missing asset
        // makes Typeface.createFromAsset throw.
        Typeface type = Typeface.createFromAsset(getAssets(), "Common/" + filename + ".OTF");
        
        unityPlayer.SetFont( type );
    }

    public void SetSystemFont( )
    {
        // Gives the same serif typeface that onCreate passes to the player, which restores the
        // default.
        Typeface type = Typeface.create( Typeface.SERIF , Typeface.NORMAL );
        
        unityPlayer.SetFont( type );
    }


    /**
     * Start Activity Call.
     *　<br>
     * @see	android.app.Activity#onCreate(android.os.Bundle)
     *
     * @param	savedInstanceState	インスタンスの前回状態
     * @return	なし
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Published before the rest of setup so that runnables posted later can reach this
        // activity.
        instance = this;
        
        _KeyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        // Records whether the device is locked at launch so that onResume and onWindowFocusChanged
        // can tell a locked start from a normal one.
        _bScreenLocked = _KeyguardManager.inKeyguardRestrictedInputMode();

        Intent intent = getIntent();
        String action = intent.getAction();

		// onCreate runs on the UI thread, where runOnUiThread runs its runnable at once, so pid
		// and nor are on CARController before the start runnable reads them.
		CARControllerSetPid("1");
		CARControllerSetNor(1);
		CARControllerStart();
        
        m_file_io = new FileIO( this );        

        
        // A view intent carrying both cid and serial is saved to SF.ad, so the values still apply
        // on a later plain launch; if either is missing, the flag stays false.
        if ( Intent.ACTION_VIEW.equals(action) ) {           
            Uri uri = intent.getData();
            if ( uri != null ) { 
            		m_scheme_cid = uri.getQueryParameter("cid");                 
            		m_scheme_serial = uri.getQueryParameter("serial");           
            }
            if ( m_scheme_cid != null && m_scheme_serial != null ) {
                m_file_io.FileIoSetName( "SF.ad" );                        
                m_file_io.FileWrite( uri.toString() );       
                m_scheme_flg = true;        
            } else { 
            	m_scheme_flg = false;       
            }
        } else if ( Intent.ACTION_MAIN.equals(action) ) {     
            m_scheme_flg = false;       
        }
           
        m_file_io.FileIoSetName( "SF.ad" );                                
	    String schemeread = m_file_io.FileRead();         
       	// Falls back to the saved URI only when the launch intent supplied none, and skips an
       	// empty file, which is what DeleteSchemeParam leaves behind.
       	if ( !m_scheme_flg && schemeread != null && !schemeread.equals("") ) {    
            Uri schemeUri = Uri.parse( schemeread );                
            m_scheme_cid = schemeUri.getQueryParameter("cid");                       
            m_scheme_serial = schemeUri.getQueryParameter("serial");                 
            if ( m_scheme_cid != null && m_scheme_serial != null ) {
                m_scheme_flg = true;        
            }
        }

        // Loads the saved store signature and signed data at launch; StoreDataLoad reloads these
        // later, together with the user name.
        m_file_io.FileIoSetName( "KSS.ad" );                       
        m_signature = m_file_io.FileRead();

        m_file_io.FileIoSetName( "KSD.ad" );                       
        m_signed_data = m_file_io.FileRead();
        
        //Version名を取得(AndroidManifest.xmlに定義のversionName)		
        PackageManager pm = getPackageManager();
        // If the package cannot be found, the version stays at code 0 and an empty name.
        try 
        {
        	PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
        	m_versionCode = pi.versionCode;
        	m_versionName = pi.versionName;
		} 
        catch (PackageManager.NameNotFoundException e) 
        {
			e.printStackTrace();
		}
        
        InAppBillingManager.Init(this);
        
        setTheme( android.R.style.Theme_NoTitleBar_Fullscreen );

        // Initialize the Unity3D player.
        Typeface type = Typeface.create( Typeface.SERIF , Typeface.NORMAL );

        unityPlayer = new CustomUnityPlayer(this , type );

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		FrameLayout mLayout = new FrameLayout(this);
        // Full-screen container that holds the WebViews above the player's content.
        addContentView(mLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        
        mJSInterface = new JSInterface();
        
		for (int i=0; i<mWebViewObjMax; ++i)
		{
			// Must be set before the WebViewClient below is created, because the client's field
			// initializer copies it.
			webview_index = i;
			mWebView[i] = new WebView(this);
            mLayout.addView(mWebView[i], new FrameLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY));
			WebSettings webSettings = mWebView[i].getSettings();
			webSettings.setSupportZoom(false);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setPluginsEnabled(false);
			webSettings.setAppCacheEnabled(true);
			// Allows 1024*1024*8 = 8,388,608 bytes of application cache; the cache mode uses
			// cached pages before the network.
			webSettings.setAppCacheMaxSize(1024*1024*8);
			webSettings.setAppCachePath("/html/cache/");
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	
			mWebView[i].setBackgroundColor(Color.TRANSPARENT);	//背景色を透明に
			// Every WebView shares one JSInterface, so pages in all five slots push into the same
			// queue under the name UnityInterface.
			mWebView[i].addJavascriptInterface(mJSInterface, "UnityInterface");
	
			mWebView[i].clearCache(true);
			
			mWebView[i].setVerticalScrollbarOverlay(true);
	
			mWebViewURLLoadflg[i] = false;
			
			// デフォルトでWebViewを非表示にする
			webview_index = i;
			// Slots start hidden, and WebViewUpdate shows one only when it is asked to be visible.
			mWebView[i].setVisibility( View.GONE );
            
	    	// Software layers are used on API 11 and above; the call is guarded because
	    	// setLayerType does not exist on older versions.
	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	    		mWebView[i].setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    	}
	    	
			mWebView[i].setWebViewClient(new WebViewClient()
			{
				// Captures the slot number at construction, so each client marks the load flag of
				// its own WebView.
				private int webindex = webview_index;
				
				/**
				 * リンクを選択したときの処理
				 * 
				 * 　指定URL以外のリンクをクリックしたときはtrueで返して、別のandroid標準ブラウザを起動する
				 * 
				 * @param webview WebViewオブジェクト
				 * @param url URL文字列
				 * @return WebView内で読み込む場合は false、別のブラウザで開く場合は true
				 */
				@Override
				public boolean shouldOverrideUrlLoading(WebView webview, String url)
				{
					// URLs that start with one of three fixed prefixes stay in this WebView; any
					// other URL is opened by an external app through ACTION_VIEW, and returning
					// true stops the WebView loading it.
					boolean retval = !url.startsWith("http://stage.example:8081") && 
									 !url.startsWith("http://203.0.113.10/") && 
									 !url.startsWith("http://203.0.113.20/");
					if (retval)
					{
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(i);
					}
	
					return retval;
				}
				
				@Override
				public void onPageFinished(WebView webview, String url)
				{
					// Set on every finished page, including reloads and links followed inside the
					// view.
					mWebViewURLLoadflg[webindex] = true;
				}
			});
			
		}

    	//通信状態を監視するManagerを取得
        m_connect_manager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
               
        // One builder is kept, and each SetAlertDialog call overwrites its title, message and
        // button.
        m_alert_dialog = new AlertDialog.Builder(this);
    }
    
    /**
     * Only stores the position; DialogStart reads it when its runnable runs, so call this before
     * DialogStart.
     */
    public void DialogSetPos(float x, float y)
    {
    	dialog_x = x;
    	dialog_y = y;
    }
    
    public void DialogStart()
    {
        mhandler.post(new Runnable() {
        	public void run() {
        		// A new dialog is made only when none exists or the last one reports end flag 1;
        		// otherwise the call does nothing, so a dialog that is still running is never
        		// doubled.
        		if(dialog == null || dialog.GetEndFlg() == 1)
        		{
        			dialog = new ProgressDialogPlugin(mcontext);

        			dialog.SetPos(dialog_x, dialog_y);

        			addContentView(dialog.getLayout(), new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ));

        			dialog.SetProgressText(mTitle, mMessage);

        			dialog.execute("test");
        		}
        	}
        });
    }
    
    /**
     * Read by DialogStart's runnable, so set it before starting the dialog.
     */
    public void SetDialogText(String Title, String Message)
    {
    	mTitle = Title;
    	mMessage = Message;
    }
    
    public void DialogEnd()
    {
    	// Does nothing if no dialog was ever started.
    	if(dialog != null)
    		dialog.ProgressEnd();
    }

    /**
     * ActivityReturn Call.
     *　<br>
     * @see	android.app.Activity#onActivityResult(int, int, android.content.Intent)
     * 
     * @param	requestCode	要求コード
     * @param	resultCode	結果コード
     * @param	data		特殊なデータ
     * @return	なし
     */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}    


    /**
     * WebViewリロードする.指定されたWebViewをリロードする
     * 
     *
     * @param	index WebViewの番号
     * @return	なし
     */ 
	public void WebViewReload(final int index)
	{
        // View work must run on the UI thread; the reload leaves the load flag as it is, and
        // onPageFinished will set it to true again.
        this.runOnUiThread(new Runnable() {
            public void run() {
            	mWebView[index].refreshDrawableState();
            	mWebView[index].reload();
            }
        });
	}

	/**
	 * URLロードフラグの取得.指定したURLがロードされたかどうかのフラグを取得する
	 * 
	 * @param	index WebViewの番号
	 * @return	ロードが完了していればtrue
	 */ 
	public boolean WebViewGetUrlLoadFlg(int index)
	{
		// Read directly on the calling thread; it is false from the moment a load runnable starts
		// until the page finishes.
		return mWebViewURLLoadflg[index];
	}
	
    public void WebViewMemCacheClear(final int index)
    {
        this.runOnUiThread(new Runnable() {
            public void run() {
            	mWebView[index].clearCache(true);
            }
        });    	
    }
    
    /**
     * Webview更新表示.Webviewの設定情報を更新し、表示にそれを反映させる
     * 
     * 
     * @param	url WebViewで表示を行うURL
     * @param	bLoad WebViewにURLのロードを行う場合はtrue. ロードを行わない場合はfalse
     * @param	bVisible WebViewの表示状態. 表示する場合はtrue. 表示しない場合はfalse
     * @param	left WebViewの表示位置. 画面左側からのオフセット値. px単位
     * @param	top WebViewの表示位置. 画面上部からのオフセット値. px単位
     * @param	right WebViewの表示位置. 画面右側からのオフセット値. px単位
     * @param	bottom WebViewの表示位置. 画面下部からのオフセット値. px単位
     * @param	backColor WebViewの背景色. ARGB 各色 8bitで合わせて 32bit カラーで表現する 
     * @return	なし
     */ 
	public void WebViewUpdate(final String url, final boolean bLoad, final boolean bVisible, final int left, final int top, final int right, final int bottom, final int backColor)
	{
		// Shorthand that always works on slot 0.
		WebViewUpdate(url, bLoad, bVisible, left, top, right, bottom, backColor, 0 );
	}


	public void WebViewUpdate(final String url, final boolean bLoad, final boolean bVisible, final int left, final int top, final int right, final int bottom, final int backColor, final int index)
	{
		// Visibility is read on the calling thread before any posted change runs, so back-to-back
		// calls compare against the view's state as it was when each call began.
		boolean bCurrentVisible = mWebView[index].getVisibility() == View.VISIBLE;
		
		// A non-null URL loads if bLoad is true or the slot has never loaded; for example, (url,
		// false) loads the first time and is ignored after that. A null URL never loads.
		if (url != null && ((bLoad || !mWebViewInitialLoad[index])))		//urlがnull以外
		{
	        this.runOnUiThread(new Runnable() {
	            public void run() {
	            	// The flag is reset inside the runnable, right before loadUrl, so a poll made
	            	// before the runnable runs can still see the previous page's true.
	            	mWebViewURLLoadflg[index] = false;
	 	            mWebView[index].clearCache(true);
		            mWebView[index].loadUrl(url);
	            }
	        });
			mWebViewInitialLoad[index] = true;
		}
		
		// The colour is applied only when it changes; a first call with 0 matches the transparent
		// start and is skipped.
		if (m_color[index] != backColor)
		{
			m_color[index] = backColor;
	        this.runOnUiThread(new Runnable() {
	            public void run() {
	            	mWebView[index].setBackgroundColor(m_color[index]);
	            }
	        });
		}
		
		// Layout is rebuilt only when a margin changes; the runnable reads the margin arrays when
		// it runs, so it applies the newest values.
		if (left != mWebViewLeftMargin[index] || 
			top != mWebViewTopMargin[index] || 
			right != mWebViewRightMargin[index] || 
			bottom != mWebViewBottomMargin[index])
		{
			mWebViewLeftMargin[index] = left;
			mWebViewTopMargin[index] = top;
			mWebViewRightMargin[index] = right;
			mWebViewBottomMargin[index] = bottom;
	        this.runOnUiThread(new Runnable() {
	            public void run() {
	                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.NO_GRAVITY);
	                
	                // 	Offset
	                //　コードから、もしくは xml から直接指定する場合の最小単位は[px]
	                
	                layoutParams.setMargins(mWebViewLeftMargin[index], mWebViewTopMargin[index], mWebViewRightMargin[index], mWebViewBottomMargin[index]);
	                mWebView[index].setLayoutParams(layoutParams);
	            }
	        });
		}
		
		if (bVisible != bCurrentVisible)
		{
	        this.runOnUiThread(new Runnable() {
	            public void run() {
	    			// Showing the view also asks for focus so that it receives input; hiding it
	    			// uses GONE, so it takes no layout space.
	    			if (bVisible)
	    			{
						mWebView[index].setVisibility(View.VISIBLE);
			            mWebView[index].requestFocus();
	    			}
	    			else
	    			{
						mWebView[index].setVisibility(View.GONE);
	    			}
	            }
	        });
		}
	}
	
	/**
     * WebViewMessagePoll.WebViewからのメッセージを取得する.WebViewから渡されるメッセージの取得をします
     * 
     *
     * @param	なし
     * @return	String型のMessageを返します
     */ 
	public String WebViewMessagePoll()
	{
		// Never blocks: SynchronousQueue.poll returns a message only if a page thread is waiting
		// in put at that moment, and otherwise returns null, so callers poll repeatedly.
		return mJSInterface.mMessageQueue.poll();
	}

	
    /**
     * バージョン名を取得する
     * 
     * 
     * @param	なし
     * @return	String型のバージョン名
     */ 
	public String GetVersionName()
	{
		return m_versionName;
	}


    /**
     * バージョンコードを取得する
     * 
     * 
     * @param	なし
     * @return	int型のバージョンコード
     */ 
	public int GetVersionCode()
	{
		return m_versionCode;
	}
    
    /**
     * OSバージョンを取得する
     * 
     * 
     * @param	なし
     * @return	OS
     */ 
	public String GetOsVersion()
	{
		return android.os.Build.VERSION.RELEASE;
	}


    public void SetSleepFlg(boolean flg)
    {	
		// true lets the screen sleep by clearing KEEP_SCREEN_ON; false keeps the screen on.
		if( flg )
		{
			this.runOnUiThread(new Runnable() {
				public void run() {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
		} 
		else 
		{
			this.runOnUiThread(new Runnable() {
				public void run() {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
		}
	}

	
	
	private AlertDialog.Builder m_alert_dialog;
	
    /**
     * ダイアログセット
     * 
     * 
     * @param	title	ダイアログタイトル
     * @param	message	ダイアログメッセージ
     * 
     */ 
    public void SetAlertDialog(String title, String message)
    {   	
    	// The state is reset before the dialog is shown, so a poll returns 0 until OK sets it to
    	// 1.
    	m_alert_state = 0;

		m_alert_title = title;
		m_alert_message = message;
		
		this.runOnUiThread(new Runnable() {
			public void run() {
				
				m_alert_dialog.setTitle(m_alert_title);
				m_alert_dialog.setMessage(m_alert_message);
				m_alert_dialog.setPositiveButton("OK", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						m_alert_state = 1;
			        }
		        });
		        // Each show builds a new dialog from the shared builder.
		        m_alert_dialog.show();
			}
		});
    }

    
    /**
     * ダイアログ状態取得
     * 
     * 　１クリック後のダイアログの状態
     * 
     * @param	なし
     * @return	状態
     */ 
    public int GetAlertDialogState()
    {
    	return m_alert_state;
    }    
    
    private ConnectivityManager m_connect_manager;

    
    /**
     * ネット回線状態取得
     * 
     * @param	なし
     * @return	状態
     */     
    public int GetNetWorkState()
    {
        // Returns 1 only when an active network exists and is connected; no network or a
        // disconnected one gives -1.
        NetworkInfo nInfo = m_connect_manager.getActiveNetworkInfo();
    	
        //通信可能な状態の場合
        if(nInfo != null && nInfo.isConnected()) {
            return 1;
        }
        else
        {
            return -1;
        }
    }

    public boolean IsScheme()
    {
    	   return m_scheme_flg;
    }

    public String GetSchemeParamCid()
    {
    	   return m_scheme_cid;
    }

    public String GetSchemeParamSerial()
    {
    	   return m_scheme_serial;
    }

    public void DeleteSchemeParam()
    {   
       		// Writes an empty string to SF.ad, which onCreate's fallback skips on the next launch;
       		// the fields in memory stay as they are.
       		this.runOnUiThread(new Runnable() {
       			public void run() {
       				if( m_file_io == null ) {
       					m_file_io = new FileIO( AndroidPluginsActivity.instance );
       				}
       		        m_file_io.FileIoSetName( "SF.ad" );
       		        m_file_io.FileWrite( "" );
       			}
       		});
    }    

    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
    // When the device is not locked, this checks for pending store and launch-URI state; when it
    // is locked, the activity is put back into pause handling until onWindowFocusChanged.
    _bScreenLocked = _KeyguardManager.inKeyguardRestrictedInputMode();
    if ( !_bScreenLocked ) {


	       this.runOnUiThread(new Runnable() {
	            public void run() {

	            		
	               	if( m_file_io == null ) {
	                		m_file_io = new FileIO( AndroidPluginsActivity.instance );
	            		}
	            		
            	        m_file_io.FileIoSetName( "KST.ad" );           
                	String state = m_file_io.FileRead();          
            	


	            // A purchase left in BUY_START is moved to RETURN_START in KST.ad, because the
	            // file is still selected from the read above.
	            if( state != null &&  state.equals("BUY_START") ) {		
	                m_file_io.FileWrite( "" );         
	                m_file_io.FileWrite( "RETURN_START" );       
	            }
	            
	            
	                    
                	// Reads the activity's current intent, so a launch URI with both cid and
                	// serial is saved to SF.ad again and the flag is set on every unlocked resume.
                	Intent intent = instance.getIntent();
                	
                    if ( Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null ) {    
                        Uri uri = intent.getData();
                        if ( uri != null ) { 
                        	Log.d(TAG, "uri = [" + uri.buildUpon().clearQuery().build().toString() + "]") ;
                                if ( uri.getQueryParameter("cid") != null && uri.getQueryParameter("serial") != null ) {
                            	m_scheme_cid = uri.getQueryParameter("cid");                 
                            	m_scheme_serial = uri.getQueryParameter("serial");   
                	               	if( m_file_io == null ) {
                	                		m_file_io = new FileIO( AndroidPluginsActivity.instance );
                	            		}
                    	            m_file_io.FileIoSetName( "SF.ad" );                        
                    	            m_file_io.FileWrite( uri.toString() );          
                                    m_scheme_flg = true;        
                                }
                        }
                    }

	            }
	        });
    		
    }
        else
    {
        // Runs pause handling for a resume that happened behind the lock screen.
        super.onPause();
    }    
        

    }
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        // Only when the activity started or resumed while locked and now has focus does it refresh
        // the lock state and run the deferred resume handling.
        if ( _bScreenLocked && hasFocus )
        {
            _bScreenLocked = _KeyguardManager.inKeyguardRestrictedInputMode();
        super.onResume();

        
        }
    }
    
    
    private JSInterface mJSInterface;
	
	private class JSInterface
	{
		/**
		 * A hand-off queue with no capacity: pushMessage blocks its page thread until
		 * WebViewMessagePoll takes the message.
		 */
		public SynchronousQueue<String> mMessageQueue = new SynchronousQueue<String>();
		
		/**
		 * コンストラクタ.Javasciptから呼ばれるメソッドは、別スレッドから呼ばれるので注意すること
		 * 
		 * 
		 * @param	なし
		 * @return	なし
		 */ 
		JSInterface()
		{
		}
		
		/**
		 * JavascriptメッセージをpushするJavascriptからコールされるメソッド.メッセージをmMessageQueueにpushします
		 * 
		 * 
		 * @param	message Javascriptのメッセージ
		 * @return	なし
		 */ 
		@JavascriptInterface
		public void pushMessage(String message)
		{
			try
			{
				// An interrupt while waiting drops the message without any notice.
				mMessageQueue.put(message);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
	
	//---------------------------------------------------------------------------------
	//CAR
	
	private String m_CARappkey = "YOUR_CAR_APP_KEY";
	private String m_CARcid = "YOUR_CAR_CID";
	private String m_CARpid = "1";
	private int    m_CARnor = 1;
	private String m_CARcpi = "1";
	
	private boolean m_ext_track_flg = false;
	private String m_ext_track = "";
	
	/**
	 * Copies the stored settings onto CARController's static fields before the launch and
	 * analytics notifications; ext_track is copied only when the flag is true at that moment.
	 */
	private void CARControllerStart()
	{
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				CARController.appkey = m_CARappkey;
				CARController.cid = m_CARcid;
				CARController.pid = m_CARpid;
				CARController.mcwait = false;
				CARController.nor = m_CARnor;
				CARController.cpi = m_CARcpi;
				
				CARController.analytics = false;
				
				if( m_ext_track_flg == true )
				{
					CARController.ext_track = m_ext_track;
				}
				
				CARController.notifyAppLaunch(instance.getApplicationContext(), instance.getIntent());
				
				CARController.notifyAnalyticsStart(instance.getApplicationContext());
			}
		});
	}
	
	/**
	 * Stores the value and mirrors it onto CARController on the UI thread; the Nor setter below
	 * works the same way.
	 */
	public void CARControllerSetPid(String pid)
	{
		m_CARpid = pid;
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				CARController.pid = m_CARpid;
			}
		});
	}
	
	public void CARControllerSetNor(int nor)
	{
		m_CARnor = nor;
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				CARController.nor = m_CARnor;
			}
		});
	}
	
	
	/**
	 * Only affects a later run of CARControllerStart, because these two setters do not touch
	 * CARController directly.
	 */
	public void CARControllerSetExtTrackFlg(boolean flg)
	{
		m_ext_track_flg = flg;
	}

	public void CARControllerSetExtTrack(String track)
	{
		m_ext_track = track;
	}

	//---------------------------------------------------------------------

    private String m_Address;
    private String m_Title;
    private String m_Message;
	
	/**
	 * The fields are read when the runnable runs, so it sends whatever the latest call stored; the
	 * address is appended to "mailto:", and a missing mail app makes startActivity throw.
	 */
	public void CreateMailer(String Address, String Title, String Message)
	{
		this.m_Address = Address;
		this.m_Title = Title;
		this.m_Message = Message;
		
		this.runOnUiThread(new Runnable() {
			public void run() {
				
				Uri uri = Uri.parse("mailto:" + m_Address);
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		        it.putExtra(Intent.EXTRA_SUBJECT, m_Title );
		        it.putExtra(Intent.EXTRA_TEXT, m_Message ); 
		        
		        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        
		        //Activity起動
		        startActivity(it);
				
			}
		});
		
	}
	//---------------------------------------------------------------------
	// store
	//---------------------------------------------------------------------
	
	private FileIO m_file_io = null;

	public String GetStoreSignature()
	{
    	return m_signature;
    }
	
    public String GetStoreSignatureData()
    {
    	return m_signed_data;
    }

    public String GetStoreUserName()
    {
    	return m_username;
    }

    public boolean GetStoreSaveDataLoadFlg()
    {
    	return m_store_savedata_load_flg;
    }

    public boolean GetStoreSaveDataStateLoadCheckFlg()
    {
    	return m_store_savedata_state_load_flg;
    }

    public boolean GetStoreSaveDataStateLoadFlg()
    {
    	return m_store_savedata_state_flg;
    }



	/**
	 * The field is updated at once, while KSU.ad is rewritten later on the UI thread; the empty
	 * write comes before the name, and a null name is passed to FileWrite as it is.
	 */
	public void SetStoreUserName( final String name )
	{	
		m_username = name;
		
		this.runOnUiThread(new Runnable() {
			public void run() {

               	if( m_file_io == null ) {
                		m_file_io = new FileIO( AndroidPluginsActivity.instance );
            		}
            		
        	        m_file_io.FileIoSetName( "KSU.ad" );                         
                	   m_file_io.FileWrite( "" );
            	   m_file_io.FileWrite( m_username );  
			}
		});
		
	}


    /**
     * Callers should wait for GetStoreSaveDataLoadFlg to become true before reading the signature,
     * signed data and user name.
     */
    public void StoreDataLoad()
    {
    	
    	// Cleared on the calling thread before the runnable is posted, so a poll cannot see true
    	// left over from an earlier load.
    	m_store_savedata_load_flg = false;       
    
        this.runOnUiThread(new Runnable() {
    			public void run() {
    			     if( m_file_io == null ) {
    			          m_file_io = new FileIO( AndroidPluginsActivity.instance );
    			     }
        
    			     m_file_io.FileIoSetName( "KSS.ad" );                                     
        	        m_signature = m_file_io.FileRead();          

    			     m_file_io.FileIoSetName( "KSD.ad" );                                     
        	        m_signed_data = m_file_io.FileRead();  

        	        m_file_io.FileIoSetName( "KSU.ad" );                                     
        	        m_username = m_file_io.FileRead(); 

        	        m_store_savedata_load_flg = true;
    			}
            });
    }



    public void StoreDataStateLoad()
    {
    	
   	 	m_store_savedata_state_load_flg = false;

    	this.runOnUiThread(new Runnable() {
			public void run() {
			     if( m_file_io == null ) {
			          m_file_io = new FileIO( AndroidPluginsActivity.instance );
			     }
    
			    m_file_io.FileIoSetName( "KST.ad" );                                     
                String state = m_file_io.FileRead();          

             // Maps the KST.ad contents to a state: RECEIPT_START or BUY_START gives false (a
             // purchase is in progress), while null or any other value, including "RETURN_START"
             // or an empty string, gives true.
             if( state == null ) {
            	 m_store_savedata_state_flg = true;
             } else if( state.equals( "RECEIPT_START" ) || 		
            	      state.equals( "BUY_START" ) ) {     		
            	 m_store_savedata_state_flg = false;
             } else {
            	 m_store_savedata_state_flg = true;
             }

             // Set last, so that once the check flag reads true, the state result is already in
             // place.
             m_store_savedata_state_load_flg = true;
			}
    	});
    }


    /**
     * Empties the three store files but leaves the fields loaded in memory as they are until the
     * next StoreDataLoad.
     */
    public void DeleteStoreData()
    {   
       	this.runOnUiThread(new Runnable() {
    			public void run() {
               	if( m_file_io == null ) {
                		m_file_io = new FileIO( AndroidPluginsActivity.instance );
            		}
            		
        	      m_file_io.FileIoSetName( "KSS.ad" );                         
        	      m_file_io.FileWrite( "" );       
        	      m_file_io.FileIoSetName( "KSD.ad" );                         
        	      m_file_io.FileWrite( "" );       
        	      m_file_io.FileIoSetName( "KSU.ad" );                      
                  m_file_io.FileWrite( "" );        
    			}
    		});
    }


    public void DeleteStoreStateData()
    {   
       	this.runOnUiThread(new Runnable() {
    			public void run() { 
               	if( m_file_io == null ) {
                		m_file_io = new FileIO( AndroidPluginsActivity.instance );
            		}
            		
        	        // Clears the purchase state, which StoreDataStateLoad then reads as true.
        	        m_file_io.FileIoSetName( "KST.ad" );         
                	   m_file_io.FileWrite( "" );       
    			}
    		});
    }

}
