/*
 * Shows a house's equipment as a sectioned list and opens a viewer for the tapped item. init reads
 * the server address from the login preferences and the house from the intent, then starts
 * GetEquipmentListThread. That thread calls the EquipmentDatas web service off the UI thread,
 * turns each result into an EquipmentInfo and hands the list to classify, which groups it into
 * equs. The thread then messages equipmentListHandler, which builds a VideoAdapter over equs on
 * the UI thread. refresh, called through UHome.Refresh, repeats the load, and the parent UHome
 * shows and hides a prompt around each load.
 */
package com.welvaza.local;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.entity.EquipmentInfo;
import com.entity.HouseInfo;
import com.belsatra.TurntoObject;
import com.alviria.alviria.R;
import com.welvaza.local.util.Tools;
import com.welvaza.local.util.WSHelper;
import com.welvaza.local.video.easyn.ShowEasynFCamera;
import com.welvaza.local.video.easyn.ShowEasynHCamera;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

/**
 *摄像头列表
 */
public class VideoList extends ListActivity implements UHome.Refresh{
  
	/**
	 * Grouped rows, label entries included. The worker thread writes it in classify and the
	 * handler reads it after the worker posts. A load that returns no items or fails leaves it
	 * unchanged.
	 */
	private List<EquipmentInfo> equs;
	private UHome mUhome;
	private final VideoList ME=this;
	private HouseInfo houseInfo;
	private TextView txtPromptInfo;
	private String serverAddress;
	private String url;
	private String nameSpace="http://www.brirolor.net/";
	private EquipmentInfo videoInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The parent activity hosts this one; its showPrompt and hidePrompt bracket each load.
    	mUhome=(UHome) getParent();
    	setContentView(R.layout.lst_common);
    	
    	txtPromptInfo= (TextView) findViewById(android.R.id.empty);
    	
    	init();	
    }
    private void init(){
    	serverAddress=this.getSharedPreferences("login", MODE_PRIVATE).getString("serverAddress", "");
    	// Web-service endpoint built from the address saved in the login preferences.
    	url="http://"+serverAddress+"/WebService/SysOpen_V2.asmx";
    	houseInfo=(HouseInfo)this.getIntent().getSerializableExtra("houseInfo");
    	new GetEquipmentListThread().start();    	 			
    }
    private class GetEquipmentListThread extends Thread{
    	/**
    	 * Runs on the thread that creates the worker, so the prompt appears before run starts.
    	 */
    	public GetEquipmentListThread(){   		
    		mUhome.showPrompt();   		
    	}
		@Override
		public void run() {
			try {				
				Map<String, Object> params=new HashMap<String, Object>();
				params.put("houseID", houseInfo.getHouseID());
				
				// Blocking SOAP call with the house's ID. An exception here, or from a null house
				// or result, lands in the catch below and the list is left as it was.
				SoapObject equipmentDatasResult=(SoapObject) WSHelper.callWebService(nameSpace, "EquipmentDatas", url, params);		
				
				int count=equipmentDatasResult.getPropertyCount();
				if(count!=0){
					List<EquipmentInfo> list=new ArrayList<EquipmentInfo>();
					for(int i=0;i<count;i++){
						SoapObject equipmentObject=(SoapObject) equipmentDatasResult.getProperty(i);
						EquipmentInfo equipInfo=TurntoObject.getEquipmentInfo(equipmentObject);
						list.add(equipInfo);
					}
					classify(list);
				}				
		
			} catch (Exception e) {				
				e.printStackTrace();
			}
			finally{
				// The finally block always notifies the handler, so the list's prompt view is made
				// visible even when the call fails.
				equipmentListHandler.sendEmptyMessage(0);
				mUhome.hidePrompt();
			}			
		}   
    }
    
    /**
     * Created along with the activity on the UI thread, so handleMessage runs there and may touch
     * views.
     */
    private Handler equipmentListHandler=new Handler(){
		public void handleMessage(Message msg) {
			if(equs!=null){					
				VideoAdapter adapter = new VideoAdapter(VideoList.this, R.layout.video_info_list, equs);
				setListAdapter(adapter);
			}
			txtPromptInfo.setVisibility(View.VISIBLE);
		}
	};
    
	
	/**
	 * Rebuilds data in place as up to three sections in fixed order: UDP/TCP items, then
	 * TC_F/TC_H3, then every other type. Each section is led by a synthetic entry of type "label"
	 * whose user name comes from a string resource. Types match case-insensitively and must match
	 * whole. Example: types TC_F, udp, X, TCP give label(u9_zhong_kong_ji), udp, TCP,
	 * label(she_xiang_tou), TC_F, label(qi_ta), X. A section with no items gets no label, and
	 * input order is kept inside each section.
	 */
	private void classify(List<EquipmentInfo> data){				
		
		List<EquipmentInfo> tcEqus=null;
		List<EquipmentInfo> easyNEqus=null;
		List<EquipmentInfo> otherEqus=null;
		
		for(EquipmentInfo einfo:data){	
			if(einfo.getType().matches("(?i)UDP|(?i)TCP")){
				if(tcEqus==null){
					tcEqus=new ArrayList<EquipmentInfo>();
				    EquipmentInfo tempEqu=new EquipmentInfo();
				    tempEqu.setType("label");
				    tempEqu.setUserName(this.getResources().getString(R.string.u9_zhong_kong_ji));
					tcEqus.add(tempEqu);
				}
			    tcEqus.add(einfo);
			}
			else if(einfo.getType().matches("(?i)TC_F|(?i)TC_H3")){
				if(easyNEqus==null){
					easyNEqus=new ArrayList<EquipmentInfo>();				
					EquipmentInfo tempEqu=new EquipmentInfo();
					tempEqu.setType("label");
					tempEqu.setUserName(this.getResources().getString(R.string.she_xiang_tou));
					easyNEqus.add(tempEqu);
				}
				easyNEqus.add(einfo);
			}
			else{
				if(otherEqus==null){
					otherEqus=new ArrayList<EquipmentInfo>();				
					EquipmentInfo tempEqu=new EquipmentInfo();
					tempEqu.setType("label");
					tempEqu.setUserName(this.getResources().getString(R.string.qi_ta));
					otherEqus.add(tempEqu);
				}
				otherEqus.add(einfo);
			}
		}
		data.clear();
		
		if(tcEqus!=null){
			data.addAll(tcEqus);
		}
		if(easyNEqus!=null){
			data.addAll(easyNEqus);
		}
		if(otherEqus!=null){
			data.addAll(otherEqus);
		}
		// equs ends up as the same list object the worker built.
		equs=data;
		
	}
    
    private class VideoAdapter extends ArrayAdapter<EquipmentInfo>{
    	private int mResource;
    	public VideoAdapter(Context context,int resource,List<EquipmentInfo> objects){
    		super(context,resource,objects);
    		mResource=resource;
    	}
    	
    	@Override
    	public boolean areAllItemsEnabled(){
    		return false;
    	}
    	@Override
    	public boolean isEnabled(int position){		
    		EquipmentInfo equInfo=getItem(position);
    		return !equInfo.getType().equals("label");
    	}
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		EquipmentInfo equInfo=getItem(position);
    		View view;
    		// Label rows are built in code rather than inflated: a fresh TextView with 5dp padding
    		// and 14dp text, both converted to pixels.
    		if(equInfo.getType().equals("label")){
    			TextView txtLabel=new TextView(VideoList.this);
    			txtLabel.setText(equInfo.getUserName());
    			txtLabel.setBackgroundColor(Color.rgb(83, 85, 82));
    			int padding=Tools.convertDIP2PX(ME, 5);
    			txtLabel.setPadding(padding, padding, padding, padding);
    			txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tools.convertDIP2PX(ME, 14));
    			view=txtLabel;
    		}
    		else{
    		   // convertView is not reused; each item row is inflated anew.
    		   view=LayoutInflater.from(getContext()).inflate(mResource, null);
    		   TextView txtName=(TextView) view.findViewById(R.id.txtVideoListName);
    		   txtName.setText(equInfo.getVideoName());
    		   TextView txtType=(TextView) view.findViewById(R.id.txtVideoListType);
    		   txtType.setText(equInfo.getType());
    		}
			return view;
    	}
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	
    	videoInfo= (EquipmentInfo) l.getItemAtPosition(position);
    	
    	Intent intent=new Intent();
    	intent.putExtra("houseInfo", houseInfo);
    	intent.putExtra("equipInfo", videoInfo);
    	// On SDK 8 or lower, only the TC_F and TC_H3 branches are blocked and show the toast. UDP
    	// and TCP still open, and types that match no branch do nothing.
    	boolean isSucc=true;
    	Toast promptToast = null;
    	if(Build.VERSION.SDK_INT<=8){
    		isSucc=false;
    		promptToast=Toast.makeText(this, R.string.ban_ben_guo_di, Toast.LENGTH_LONG);
    	}
    	
    	if(videoInfo.getType().equalsIgnoreCase("UDP")){
    		intent.setClass(this, ShowUdpVideo.class);
    		startActivity(intent);
    	}
    	else if(videoInfo.getType().equalsIgnoreCase("TCP")){
    		intent.setClass(this, LocalShowVideo.class);
    		
    		intent.putExtra("videoType", LocalShowVideo.VIDEO_TYPE_REMOTE);
    		startActivity(intent);
    	}
    	else if(videoInfo.getType().equalsIgnoreCase("TC_F")){
    		if(isSucc){
    		  intent.setClass(this, ShowEasynFCamera.class);
    		  startActivity(intent);
    		}
    		else{
    			promptToast.show();
    		}
    	}
    	else if(videoInfo.getType().equalsIgnoreCase("TC_H3")){
    		if(isSucc){
    		  intent.setClass(this, ShowEasynHCamera.class);
    		  startActivity(intent);
    		}
    		else{
    			promptToast.show();
    		}
    	}    	
    }

	@Override
	public void refresh() {
		new GetEquipmentListThread().start();
	}
	
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
	// The back key's release returns here without reaching super, so this activity's default back
	// handling never gets it; the key-down still goes through.
	if(event.getKeyCode()==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_UP){
		return false;
	}
	return super.dispatchKeyEvent(event);
  }
  
}
