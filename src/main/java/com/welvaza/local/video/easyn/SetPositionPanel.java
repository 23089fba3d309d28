/*
 * Shows nine buttons that each send one fixed numeric command to a networked device over HTTP,
 * built like CallPositionPanel but with its own codes and URL. onCreate reads the address, port,
 * credentials and device type from the launching Intent and binds a code to each button according
 * to the type. A click starts a SetPosition thread and closes the panel. The thread resolves the
 * host, issues a GET and prints the start of the reply; on failure it posts a message to mHandler
 * for a toast. count, guarded by countLock, limits concurrent requests.
 */
package com.welvaza.local.video.easyn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class SetPositionPanel extends Activity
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
     * Filled from the Intent in onCreate and read later by SetPosition threads through the outer
     * instance.
     */
    private String        ip             = "";
    private int           port;
    private String        user           = "";
    private String        password       = "";
    private String        type           = "";
    
    /**
     * countLock guards count, the number of this panel's requests still running.
     */
    private Object        countLock      = new Object();
    private int           count          = 0;
    
    private View        self        = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_pos_panel);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        
        // 初始化界面
        self = View.inflate(this, R.layout.set_pos_panel, null);
        self.setOnTouchListener(new View.OnTouchListener()
        {  
            @Override  
            public boolean onTouch(View v, MotionEvent event)
            {  
                
                return true;
            }
        });

        Intent intent = this.getIntent();
        ip = intent.getStringExtra("ip");
        port = intent.getIntExtra("port", 0);
        user = intent.getStringExtra("user");
        password = intent.getStringExtra("password");
        type = intent.getStringExtra("type");

        btnOne = (Button) findViewById(R.id.set_one_pos);
        btnTwo = (Button) findViewById(R.id.set_two_pos);
        btnThree = (Button) findViewById(R.id.set_three_pos);
        btnFour = (Button) findViewById(R.id.set_four_pos);
        btnFive = (Button) findViewById(R.id.set_five_pos);
        btnSix = (Button) findViewById(R.id.set_six_pos);
        btnSeven = (Button) findViewById(R.id.set_seven_pos);
        btnEight = (Button) findViewById(R.id.set_eight_pos);
        btnNine = (Button) findViewById(R.id.set_nine_pos);
        // The first type maps the buttons to even codes 30 to 46. The second maps them to 0 to 7
        // and disables the ninth button, which has no code. Any other type binds no listeners.
        if (type.equals("EasyN F"))
        {
            btnOne.setOnClickListener(new BtnOnClickListener(30));
            btnTwo.setOnClickListener(new BtnOnClickListener(32));
            btnThree.setOnClickListener(new BtnOnClickListener(34));
            btnFour.setOnClickListener(new BtnOnClickListener(36));
            btnFive.setOnClickListener(new BtnOnClickListener(38));
            btnSix.setOnClickListener(new BtnOnClickListener(40));
            btnSeven.setOnClickListener(new BtnOnClickListener(42));
            btnEight.setOnClickListener(new BtnOnClickListener(44));
            btnNine.setOnClickListener(new BtnOnClickListener(46));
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
    
    /**
     * Any touch event that no view consumed closes the panel, whatever its action or position.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
        finish();
       return super.onTouchEvent(event);
    }
    
    /**
     * Holds one button's code and passes it, with the panel's type, to a worker thread on click.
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
           new Thread(new SetPosition(type, cmdCode)).start();
           // The panel finishes at once; the request keeps running and can still post a failure
           // message to mHandler.
           finish();
       }
    }
    
    /**
     * Bound to the main thread because it is created during activity construction. Message 1
     * carries a string shown as a short toast.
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
                Toast.makeText(SetPositionPanel.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
            
        }
    };
    
    /**
     * Sends one command request; the type copied at construction shadows the panel's field.
     */
    class SetPosition implements Runnable
    {
        private HttpURLConnection connection = null;
        private URL url = null;
        private String type = "";
        private int cmdCode = -1;
        
        public SetPosition(String type, int cmdId)
        {
            this.type = type;
            this.cmdCode = cmdId;
        }
        
        @Override
        public void run()
        {
            synchronized (countLock)
            {
                // Caps concurrent requests at three: a run that finds count at 3 returns without
                // sending and leaves count unchanged.
                if (count > 2)
                {
                    return;
                }
                count++;
            }
            
            try
            {
                // Resolving the host on this thread keeps the lookup off the main thread; a failed
                // lookup lands in the catch.
                InetAddress host = InetAddress.getByName(ip);
                String newIp = host.getHostAddress();
                
                if (type.equals("EasyN F"))
                {                        
                    // Credentials are URL-encoded as UTF-8, and a millisecond timestamp is
                    // appended as a bare parameter, so each URL differs.
                    url = new URL("http://" + newIp + ":" + port + "/decoder_control.cgi?user=" + 
                              URLEncoder.encode(user, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&command=" + cmdCode + "&" + new Date().getTime());
                    connection = (HttpURLConnection) url.openConnection();
                }
                else if (type.equals("EasyN H"))
                {
                    // This format sends act=set with status 1 and the code as the number
                    // parameter, and no credentials.
                    url = new URL("http://" + newIp + ":" + port + "/web/cgi-bin/hi3510/preset.cgi?-act=set&-status=1&-number=" + cmdCode);
                    connection = (HttpURLConnection) url.openConnection();
                }                
        
                // A null connection from an unmatched type throws here and is handled like any
                // other failure. Connect and read each time out after 2000 ms.
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);
                connection.connect();
                
                InputStream is = connection.getInputStream();
                byte[] buffer = new byte[100];
                char[] chr = new char[100];
                // A single read of at most 100 bytes; -1 on an empty stream skips the copy loop.
                // Bytes are cast straight to chars, and trailing '\0' slots are removed by trim.
                int len = is.read(buffer);
                for (int i=0; i<len; i++)
                {
                    chr[i] = (char)buffer[i];
                }
                String rsp = new String(chr);
                // Goes to standard output, not the Android log.
                System.out.println(">>>>>>>>>>>>>>> SetPosition:" + rsp.trim());
            }
            catch (Exception e)
            {
                 // Posted to mHandler because a toast cannot be shown from this worker thread.
                 Message msg = mHandler.obtainMessage(1, getResources().getString(R.string.kong_zhi_shi_bai));
                 mHandler.sendMessage(msg);
                e.printStackTrace();
            }
            finally
            {
                // Runs after success or failure, so the connection is always released once opened.
                if (connection != null)
                {
                    connection.disconnect();
                }
            }
            
            synchronized (countLock)
            {
                // Undoes the increment for every run that passed the limit check, whether the
                // request succeeded or failed.
                count--;
            }
        }
    }
}
