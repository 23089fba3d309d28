/*
 * Shows a list of camera entries: a built-in entry made from the UHome connection settings comes
 * first, followed by the rows of the CameraInfo table in dev.db. Tapping a row opens a viewer
 * activity chosen by the entry's type. Each row has edit and remove buttons, and refresh() opens
 * the same dialog for adding a new entry. The list `equs` is one object shared with the adapter.
 * Every database change reloads it in place through loadDevInfo() and then calls
 * notifyDataSetChanged().
 */
package com.welvaza.local;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.entity.EquipmentInfo;
import com.alviria.alviria.R;
import com.welvaza.local.util.DatabaseHelper;
import com.welvaza.local.video.easyn.ShowEasynFCamera;
import com.welvaza.local.video.easyn.ShowEasynHCamera;

import java.util.ArrayList;
import java.util.List;

/**
 * refresh() from UHome.Refresh opens the edit dialog in ADD mode.
 */
public class LocalVideoList extends ListActivity implements UHome.Refresh {
	/**
	 * 默认的中控机视频项的id，不可删除
	 * <p />
	 * 显示名称取自 u9_zhong_kong_ji
	 */
	private static final int DEFAULT_VIDEO_ID = -2;

	/**
	 * Alias for the activity, used as the Context inside anonymous listeners where `this` would be
	 * the listener.
	 */
	private final LocalVideoList ME = this;
	private static final String DATABASE_NAME = "dev.db";
	/**
	 * Each database method opens its own SQLiteDatabase from this helper and closes it before
	 * returning.
	 */
	private DatabaseHelper dbHelper;

	
	/**
	 * The built-in entry. It is always put first in `equs`, and only its video port can come from
	 * the database.
	 */
	private EquipmentInfo u9Equ;
	/**
	 * This same list instance is given to the adapter, so it has to be refilled rather than
	 * replaced.
	 */
	private List<EquipmentInfo> equs;
	private VideoAdapter mAdapter;

	private enum EditType {
		ADD, EDIT
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lst_common);
		dbHelper = new DatabaseHelper(ME, DATABASE_NAME);
		// The video port 8800 is only a default. A CameraInfo row with _id -2 overrides it when
		// loadDevInfo() runs.
		u9Equ = new EquipmentInfo();
		u9Equ.setVideoName(getString(R.string.u9_zhong_kong_ji));
		u9Equ.setId(DEFAULT_VIDEO_ID);
		u9Equ.setType("TCP");
		u9Equ.setIp(UHome.targetIp);
		u9Equ.setVideoPort(8800);
		u9Equ.setPwd(UHome.connectionPwd);
		u9Equ.setPort(UHome.targetPort);

		// Must run before the adapter is built, because it creates `equs`.
		loadDevInfo();
		mAdapter = new VideoAdapter(ME, R.layout.video_list_item, equs);
		setListAdapter(mAdapter);

	}

	private void loadDevInfo() {
		// An existing list is reused and cleared so the adapter, which holds this reference, sees
		// the new contents.
		equs = equs == null ? new ArrayList<EquipmentInfo>() : equs;
		equs.clear();
		if (u9Equ != null) {
			equs.add(u9Equ);
		}
		SQLiteDatabase mdb = dbHelper.getReadableDatabase();
		Cursor cur = mdb.rawQuery("select * from CameraInfo", null);
		while (cur.moveToNext()) {
			EquipmentInfo e = new EquipmentInfo();
			e.setId(cur.getInt(cur.getColumnIndex("_id")));
			e.setVideoName(cur.getString(cur.getColumnIndex("name")));
			e.setIp(cur.getString(cur.getColumnIndex("ip")));
			e.setPort(cur.getInt(cur.getColumnIndex("port")));
			e.setUserName(cur.getString(cur.getColumnIndex("user")));
			e.setPwd(cur.getString(cur.getColumnIndex("password")));
			e.setType(cur.getString(cur.getColumnIndex("type")));
			e.setVideoPort(cur.getInt(cur.getColumnIndex("video_port")));
			// A row whose _id is -2 holds the saved video port of the built-in entry and is not
			// listed separately. For example, a row with _id -2 and video_port 9000 makes u9Equ
			// use 9000, and the list still shows one built-in item.
			if (DEFAULT_VIDEO_ID == e.getId()) {
				u9Equ.setVideoPort(e.getVideoPort());
			} else {
				equs.add(e);
			}

		}
		cur.close();
		mdb.close();

	}

	/**
	 * Deletes only the database row. The caller reloads the list and notifies the adapter.
	 */
	private void removeVideo(EquipmentInfo e) {
		SQLiteDatabase mdb = dbHelper.getWritableDatabase();
		mdb.execSQL("delete from CameraInfo where _id=?",
				new Object[] { e.getId() });
		mdb.close();
	}

	private void replaceVideo(EquipmentInfo e) throws Exception {
		SQLiteDatabase mdb = dbHelper.getWritableDatabase();
		String sql = "";
		// An id of 0 marks an entry that has not been saved yet, so NULL goes in the first column.
		// Values are positional: name, ip, port, video_port, user, password, type, then an empty
		// last column. Their order must match the table's column order.
		if (e.getId() == 0) {
			sql = "replace INTO CameraInfo values( NULL , ? , ? , ? , ? , ? , ? , ? , '' )";
			mdb.execSQL(sql, new Object[] { e.getVideoName(), e.getIp(),
					e.getPort(), e.getVideoPort(), e.getUserName(), e.getPwd(),
					e.getType() });
		} else {
			// A known id overwrites the row that has that _id. Saving the built-in entry (id -2)
			// writes the override row that loadDevInfo() reads back.
			sql = "replace INTO CameraInfo values( ? , ? , ? , ? , ? , ? , ? , ?  , ''  )";
			mdb.execSQL(sql, new Object[] { e.getId(), e.getVideoName(),
					e.getIp(), e.getPort(), e.getVideoPort(), e.getUserName(),
					e.getPwd(), e.getType() });
		}
		mdb.close();
		// The list is reloaded after the database is closed, so it shows exactly what was stored.
		loadDevInfo();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Rows of type "label" become plain, unclickable header TextViews that show the user name
	 * field. All other rows inflate the item layout with edit and remove buttons.
	 */
	private class VideoAdapter extends ArrayAdapter<EquipmentInfo> {
		private int mResource;

		public VideoAdapter(Context context, int resource,
				List<EquipmentInfo> objects) {
			super(context, resource, objects);
			mResource = resource;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes ListView ask isEnabled() for each row, which is how label rows
			// are kept from being clicked.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			EquipmentInfo equInfo = getItem(position);
			return !equInfo.getType().equals("label");
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final EquipmentInfo equInfo = getItem(position);
			View view;
			if (equInfo.getType().equals("label")) {
				TextView txtLabel = new TextView(ME);
				txtLabel.setText(equInfo.getUserName());
				txtLabel.setBackgroundColor(Color.rgb(0x53, 0x55, 0x52));
				txtLabel.setPadding(5, 5, 0, 5);
				view = txtLabel;
			} else {
				// A new view is inflated on every call; convertView is not reused.
				view = getLayoutInflater().inflate(mResource, null);
				TextView txtInfo = (TextView) view
						.findViewById(R.id.txtVideoListName);
				Button btnEditVideo = (Button) view
						.findViewById(R.id.btnEditVideo);
				Button btnRmVideo = (Button) view.findViewById(R.id.btnRmVideo);
				txtInfo.setText(equInfo.getVideoName());
				// The built-in entry cannot be removed, so its remove button is hidden.
				if (DEFAULT_VIDEO_ID == equInfo.getId()) {
					btnRmVideo.setVisibility(View.GONE);
				} else {
					btnRmVideo.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							new AlertDialog.Builder(ME)
									.setIcon(android.R.drawable.ic_dialog_info)
									.setTitle(R.string.ti_shi)
									.setMessage(getString(R.string.que_ding_shang_chu))
									.setNegativeButton(R.string.qu_xiao, null)
									.setPositiveButton(
											R.string.que_ding,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													// Delete first, then reload `equs`, then notify, so
													// the row disappears from the list only after it is
													// gone from the table.
													removeVideo(equInfo);
													loadDevInfo();
													if (mAdapter != null)
														mAdapter.notifyDataSetChanged();
													Toast.makeText(ME,
															R.string.cao_zuo_cheng_gong, Toast.LENGTH_SHORT).show();
												}
											}).show();
						}
					});
				}

				btnEditVideo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Opens the dialog on this row's own object, so a save changes it in
						// place.
						showEditDialog(EditType.EDIT, equInfo);
					}
				});
			}
			return view;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The type string picks the viewer, compared without regard to case. Any other type starts
		// nothing. The entry travels as the "equipInfo" extra.
		EquipmentInfo equ = mAdapter.getItem(position);
		Intent intent = new Intent();
		intent.putExtra("equipInfo", equ);
		if(equ.getType().equalsIgnoreCase("TCP")){
			intent.setClass(ME, LocalShowVideo.class);
			startActivity(intent);
		}else if(equ.getType().equalsIgnoreCase("TC_F")){
			intent.setClass(ME, ShowEasynFCamera.class);
			startActivity(intent);
		}else if(equ.getType().equalsIgnoreCase("TC_H3")){
			intent.setClass(ME, ShowEasynHCamera.class);
			startActivity(intent);
		}
	}

	// 编辑对话框相关
	private Dialog editDialog;
	private Spinner spType;
	private EditText edtName;
	private EditText edtIp;
	private EditText edtVideoPort;
	private EditText edtPort;
	private EditText edtUserName;
	private EditText edtPassword;
	private TextView txtUserName;
	private TextView txtVideoPort;
	private TextView txtDialogTitle;
	private Button btnOk;
	private Button btnCancel;

	/**
	 * Builds a new dialog on every call and points the view fields below at it. `e` is null for
	 * ADD and is the row being changed for EDIT.
	 */
	public void showEditDialog(final EditType edtType, final EquipmentInfo e) {
		editDialog = new Dialog(ME, R.style.videoEditDialogStyle);
		editDialog.setContentView(R.layout.dialog_video_edit);
		spType = (Spinner) editDialog.findViewById(R.id.sprType);
		edtName = (EditText) editDialog.findViewById(R.id.edtName);
		edtIp = (EditText) editDialog.findViewById(R.id.edtIpAddress);
		edtPort = (EditText) editDialog.findViewById(R.id.edtPort);
		edtVideoPort = (EditText) editDialog.findViewById(R.id.edtVideoPort);
		edtUserName = (EditText) editDialog.findViewById(R.id.edtUserName);
		edtPassword = (EditText) editDialog.findViewById(R.id.edtPwd);
		txtVideoPort = (TextView) editDialog.findViewById(R.id.txtVideoPort);
		txtUserName = (TextView) editDialog.findViewById(R.id.txtUserName);
		txtDialogTitle = (TextView) editDialog
				.findViewById(R.id.txtDialogTitle);
		btnOk = (Button) editDialog.findViewById(R.id.btnConfirm);
		btnCancel = (Button) editDialog.findViewById(R.id.btnCancel);
		// Setting the field to null lets onDestroy() skip a dialog that is already closed.
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editDialog.dismiss();
				editDialog = null;
			}
		});

		// type下拉框
		final String[] typeItems = { "TC_H3", "TC_F", "TCP" };
		// Spinner positions follow typeItems, so position 2 is TCP both here and in the OK
		// handler.
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, typeItems);
		typeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spType.setAdapter(typeAdapter);
		spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// TC_H3 and TC_F use a user name and no video port. Clearing the video port text
				// is what makes the save path store the user name.
				switch (position) {
				case 0:
				case 1:
					// 隐藏视频端口，显示用户名
					txtVideoPort.setVisibility(View.GONE);
					edtVideoPort.setVisibility(View.GONE);
					edtUserName.setVisibility(View.VISIBLE);
					txtUserName.setVisibility(View.VISIBLE);
					edtVideoPort.setText("");
					break;
				// TCP uses a video port and no user name, and the user name text is cleared.
				case 2:
					// tcp
					edtUserName.setText("");
					// hide
					txtVideoPort.setVisibility(View.VISIBLE);
					edtVideoPort.setVisibility(View.VISIBLE);
					edtUserName.setVisibility(View.GONE);
					txtUserName.setVisibility(View.GONE);
					// For the built-in entry only the video port stays editable, because its other
					// values come from UHome at start-up.
					if (e != null && e.getId() == DEFAULT_VIDEO_ID) {
						spType.setEnabled(false);
						edtName.setEnabled(false);
						edtIp.setEnabled(false);
						edtPassword.setEnabled(false);
						edtPort.setEnabled(false);
						edtVideoPort.requestFocus();
						edtVideoPort.setImeOptions(EditorInfo.IME_ACTION_DONE);
					}
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Only EDIT fills the fields. ADD keeps the layout's title and empty inputs.
		switch (edtType) {
		case EDIT:
			txtDialogTitle.setText(R.string.xiu_gai_she_xiang_tou);
			String type = e.getType();
			// Fields are filled only if the stored type matches one of the three items. For
			// example, "tcp" matches "TCP" at index 2. An entry with any other type leaves the
			// fields empty.
			for (int i = 0; i < typeItems.length; i++) {
				if (typeItems[i].equalsIgnoreCase(type)) {
					spType.setSelection(i);
					edtName.setText(e.getVideoName());
					edtIp.setText(e.getIp());
					edtPort.setText(e.getPort() + "");
					edtVideoPort.setText(e.getVideoPort() + "");
					edtUserName.setText(e.getUserName());
					edtPassword.setText(e.getPwd());

				}
			}
			break;
		}

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean flag;
				// Name, IP, password and port are always required. The type decides the last one:
				// video port for TCP, user name otherwise.
				if (spType.getSelectedItemPosition() == 2) {
					flag = validate(edtVideoPort);
				} else {
					flag = validate(edtUserName);
				}
				if (validate(edtName) && validate(edtIp)
						&& validate(edtPassword) && validate(edtPort) && flag) {
					// In EDIT mode the list item itself is changed here, before the database
					// write.
					EquipmentInfo equipmentInfo = e;
					if (equipmentInfo == null) {
						equipmentInfo = new EquipmentInfo();
					}
					equipmentInfo.setVideoName(edtName.getText().toString().trim());
					equipmentInfo.setPort(Integer.parseInt(edtPort.getText().toString()
							.trim()));
					String videoPort = edtVideoPort.getText().toString().trim();
					// An empty video port means a non-TCP type, so the user name is stored
					// instead. Otherwise the video port is set and the user name is left as it
					// was.
					if (videoPort.length() > 0) {
						equipmentInfo.setVideoPort(Integer.parseInt(videoPort));
					} else {
						equipmentInfo.setUserName(edtUserName.getText().toString().trim());
					}
					equipmentInfo.setIp(edtIp.getText().toString().trim());
					equipmentInfo.setPwd(edtPassword.getText().toString().trim());
					equipmentInfo.setType(spType.getSelectedItem().toString());
					// If the write fails, the dialog stays open with the entered values so the
					// user can try again.
					try {
						replaceVideo(equipmentInfo);
						Toast.makeText(ME, R.string.cao_zuo_cheng_gong, Toast.LENGTH_SHORT).show();
						editDialog.dismiss();
						editDialog = null;
					} catch (Exception e1) {
						Toast.makeText(ME, R.string.cao_zuo_shi_bai, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(ME, R.string.qing_jiang_xin_xi_tian_xie_wan_zheng, Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		editDialog.show();
	}

	/**
	 * A null field, or one holding only whitespace, counts as not filled in.
	 */
	public boolean validate(EditText edt) {
		return edt != null && !edt.getText().toString().trim().equals("");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes a dialog that is still showing so it does not outlive the activity.
		if (editDialog != null && editDialog.isShowing()) {
			editDialog.dismiss();
		}
	}

	@Override
	public void refresh() {
		showEditDialog(EditType.ADD, null);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Releasing the back key is swallowed and false is returned. The key-down event and every
		// other key are still dispatched normally.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			// 返回键抬起事件不分发
		} else {
			return super.dispatchKeyEvent(event);
		}
		return false;
	}
}
