/*
 * Shows nine buttons that each send one fixed numeric command to a networked device over HTTP.
 * onCreate reads the address, port, credentials and device type from the launching Intent and
 * binds a code to each button according to the type. A click starts a CallPosition thread and
 * closes the panel at once. The thread resolves the host, sends a GET in one of two URL formats
 * and logs the start of the reply; on any failure it posts a message to mHandler, which shows a
 * toast. count, guarded by countLock, limits how many requests run at once.
 */
package com.welvaza.local.video.easyn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.alviria.alviria.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

public class CallPositionPanel extends Activity
{
    private Button        btnOne         = null;
    private Button        btnTwo         = null;
    private Button        btnThree       = null;
    private Button        btnFour        = null;
    private Button        btnFive        = null;
    private Button        btnSix         = null;
    private Button        btnSeven       = null;
    private Button        btnEight       = null;
    private Button        btnNine        = null;

    /**
     * Set from the Intent in onCreate and read later by CallPosition threads through the outer
     * instance.
     */
    private String        ip             = "";
    private int           port;
    private String        user           = "";
    private String        password       = "";
    private String        type           = "";
    
    /**
     * countLock guards count, the number of requests this panel currently has in flight.
     */
    private Object        countLock      = new Object();
    private int           count          = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_pos_panel);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        
        // 初始化界面
        Intent intent = this.getIntent();
        ip = intent.getStringExtra("ip");
        port = intent.getIntExtra("port", 0);
        user = intent.getStringExtra("user");
        password = intent.getStringExtra("password");
        type = intent.getStringExtra("type");
        
        btnOne = (Button) findViewById(R.id.call_one_pos);
        btnTwo = (Button) findViewById(R.id.call_two_pos);
        btnThree = (Button) findViewById(R.id.call_three_pos);
        btnFour = (Button) findViewById(R.id.call_four_pos);
        btnFive = (Button) findViewById(R.id.call_five_pos);
        btnSix = (Button) findViewById(R.id.call_six_pos);
        btnSeven = (Button) findViewById(R.id.call_seven_pos);
        btnEight = (Button) findViewById(R.id.call_eight_pos);
        btnNine = (Button) findViewById(R.id.call_nine_pos);
        // The type string picks the code table. The first type gives odd codes 31 to 47 to the
        // nine buttons. The second type gives codes 0 to 7 and disables the ninth button, which
        // has no code. Any other type leaves every button without a listener.
        if (type.equals("EasyN F"))
        {
            btnOne.setOnClickListener(new BtnOnClickListener(31));
            btnTwo.setOnClickListener(new BtnOnClickListener(33));
            btnThree.setOnClickListener(new BtnOnClickListener(35));
            btnFour.setOnClickListener(new BtnOnClickListener(37));
            btnFive.setOnClickListener(new BtnOnClickListener(39));
            btnSix.setOnClickListener(new BtnOnClickListener(41));
            btnSeven.setOnClickListener(new BtnOnClickListener(43));
            btnEight.setOnClickListener(new BtnOnClickListener(45));
            btnNine.setOnClickListener(new BtnOnClickListener(47));
        }
        else if (type.equals("EasyN H"))
        {
            btnOne.setOnClickListener(new BtnOnClickListener(0));
            btnTwo.setOnClickListener(new BtnOnClickListener(1));
            btnThree.setOnClickListener(new BtnOnClickListener(2));
            btnFour.setOnClickListener(new BtnOnClickListener(3));
            btnFive.setOnClickListener(new BtnOnClickListener(4));
            btnSix.setOnClickListener(new BtnOnClickListener(5));
            btnSeven.setOnClickListener(new BtnOnClickListener(6));
            btnEight.setOnClickListener(new BtnOnClickListener(7));
            btnNine.setEnabled(false);
            btnNine.setBackgroundResource(R.drawable.null_normal);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
        // Touches that no view consumed arrive here. An ACTION_UP outside the 270 by 260 box at
        // the origin closes the panel: lifting at (300, 100) finishes it, while (100, 100) does
        // not.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            if (event.getX() < 0 || event.getY() < 0
                || event.getX() > 270 || event.getY() > 260)
            {
                finish();
            }
        }
       return super.onTouchEvent(event);
    }
    
    /**
     * Holds one button's code; onClick hands it, with the panel's type, to a new thread so the
     * network call stays off the main thread.
     */
    class BtnOnClickListener implements android.view.View.OnClickListener
    {
        private  int cmdCode = 0;
        
        public BtnOnClickListener(int code)
        {  
            this.cmdCode = code;
       }
       
       @Override
       public void onClick(View v)
       {
           new Thread(new CallPosition(type, cmdCode)).start();
           // The panel closes right after the thread starts; the request keeps running and can
           // still report failure through mHandler.
           finish();
       }
    }
    
    /**
     * Created while the activity is constructed on the main thread, so messages are handled there.
     * Message 1 carries a string shown as a short toast.
     */
    private Handler mHandler = new Handler()
    {
        @Override 
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
            case 1:
                Toast.makeText(CallPositionPanel.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
            
        }
    };
    
    /**
     * Performs one command request. Its own type field, copied at construction, shadows the
     * panel's field.
     */
    class CallPosition implements Runnable
    {
        private HttpURLConnection connection = null;
        private URL url = null;
        private String type = "";
        private int cmdCode = -1;
        
        public CallPosition(String type, int cmdId)
        {
            this.type = type;
            this.cmdCode = cmdId;
        }
        
        @Override
        public void run()
        {
            synchronized (countLock)
            {
                // At most three requests run at once. Counts 0, 1 and 2 pass and increment, so
                // with three in flight count is 3. A fourth run returns without sending and
                // without changing count.
                if (count > 2)
                {
                    return;
                }
                count++;
            }
            
            try
            {
                // The name lookup happens on this worker thread; an unknown host throws and is
                // reported by the catch below.
                InetAddress host = InetAddress.getByName(ip);
                String newIp = host.getHostAddress();
                
                if (type.equals("EasyN F"))
                {                        
                    // User and password are URL-encoded as UTF-8. The current time in milliseconds
                    // is appended as a bare parameter, so every request URL differs.
                    url = new URL("http://" + newIp + ":" + port + "/decoder_control.cgi?user=" + 
                              URLEncoder.encode(user, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&command=" + cmdCode + "&" + new Date().getTime());
                    connection = (HttpURLConnection) url.openConnection();
                }
                else if (type.equals("EasyN H"))
                {
                    // This format sends no credentials, only act=goto and the code as the number
                    // parameter.
                    url = new URL("http://" + newIp + ":" + port + "/web/cgi-bin/hi3510/preset.cgi?-act=goto&-number=" + cmdCode);
                    connection = (HttpURLConnection) url.openConnection();
                }
                
                // A type matching neither branch leaves connection null, and the resulting
                // exception goes to the catch like any other failure. Both timeouts are 2000 ms.
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);
                connection.connect();
                
                InputStream is = connection.getInputStream();
                byte[] buffer = new byte[100];
                char[] chr = new char[100];
                // Only one read of up to 100 bytes is made. On an empty stream len is -1 and the
                // loop is skipped. Each byte becomes a char by a plain cast, and unfilled slots
                // stay '\0', which trim strips before logging.
                int len = is.read(buffer);
                for (int i=0; i<len; i++)
                {
                    chr[i] = (char)buffer[i];
                }
                String rsp = new String(chr);
                Log.v("CallPositionPanel", ">>>>>>>>> CallPosition:" + rsp.trim());
            }
            catch (Exception e)
            {
                // Running off the main thread, the failure text is passed to mHandler instead of
                // being shown here.
                Message msg = mHandler.obtainMessage(1, getResources().getString(R.string.kong_zhi_shi_bai));
                mHandler.sendMessage(msg);
                e.printStackTrace();
            }
            finally
            {
                // The connection is released whether the request succeeded or threw.
                if (connection != null)
                {
                    connection.disconnect();
                }
            }
            
            // Reached after success or failure and balances the increment above. The early return
            // never reaches it because it never incremented.
            synchronized (countLock)
            {
                count--;
            }
        }
    }
}
