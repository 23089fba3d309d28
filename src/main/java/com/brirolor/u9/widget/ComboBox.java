package com.brirolor.u9.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alviria.alviria.R;

import java.util.ArrayList;

/**
 * 带历史下拉列表的输入框：按钮弹出列表，选中项填入输入框，行尾图标移除该项
 */
public class ComboBox extends LinearLayout {
	private EditText edtText;
	private ArrayAdapter<String> adapter;
	private ComboBoxListener listener;
	private PopupWindow popup;

	public interface ComboBoxListener {
		void onItemClick(int position);

		/** 返回 true 时从列表中移除该项 */
		boolean onItemRemove(String itmValue);
	}

	public ComboBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.widget_combox, this, true);
		edtText = (EditText) findViewById(R.id.comboEditText);
		adapter = new ArrayAdapter<String>(context, R.layout.combobox_item, R.id.txtCboItmText, new ArrayList<String>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				final String value = getItem(position);
				view.findViewById(R.id.imgRevmoeCboItm).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null && listener.onItemRemove(value)) {
							remove(value);
						}
					}
				});
				return view;
			}
		};
		findViewById(R.id.comboButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showList();
			}
		});
	}

	private void showList() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.combobox_listview, null);
		ListView listView = (ListView) view.findViewById(R.id.id_listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				setText(adapter.getItem(position));
				popup.dismiss();
				if (listener != null) {
					listener.onItemClick(position);
				}
			}
		});
		popup = new PopupWindow(view, getWidth(), LayoutParams.WRAP_CONTENT, true);
		popup.setOutsideTouchable(true);
		popup.showAsDropDown(this);
	}

	public void setData(String[] data) {
		adapter.clear();
		adapter.addAll(data);
	}

	public void setText(String text) {
		edtText.setText(text);
	}

	public String getText() {
		return edtText.getText().toString();
	}

	public void setComboBoxListener(ComboBoxListener listener) {
		this.listener = listener;
	}
}
