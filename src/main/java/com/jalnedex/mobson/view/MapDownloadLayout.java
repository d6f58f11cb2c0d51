/*
 * Builds a two-screen panel for managing offline navigation data on external storage. The root
 * screen lists the map, subway and POI data in use and opens a dialog to switch between local
 * files. The download screen shows three groups: cities available for download, cities
 * downloading, and cities already downloaded. Button clicks drive Downloader objects that are
 * shared through maps keyed by URL. Progress messages from those downloaders update a LoadInfo
 * record and a progress bar for the same URL; when a download completes, the archive is unpacked
 * and the city moves to the downloaded group. init must run once, after inflation, before any
 * other call.
 */
package com.jalnedex.mobson.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 
 * map download framework layout with activity together
 * 
 */
@SuppressLint({"UseSparseArrays", "HandlerLeak"})
public class MapDownloadLayout extends RelativeLayout
{

	// Message codes for myHandler; each is sent as its ordinal in Message.what.
	public enum msg_type
	{
		MSG_REFRESH_ITEM, MSG_REFRESH_LIST
	}

	// Cached once so handleMessage can turn msg.what back into the enum by index.
	public static msg_type[] msg_values = msg_type.values();

	// Activity
	private Activity activity;	
	// the layout which cause MapDownloadLayout appear
	private RelativeLayout last_layout;

	// 界面
	// 下载管理(主要显示当前正在使用的数据文件名)
	private ListView m_listview; 
	// 正在下载中的城市列表以及已经下载完成的城市列表
	private ExpandableListView m_expandable_listview; 
	// 跳转下载按钮
	private Button m_download_button; 

	// 保存分组
	private HashMap<Integer, String> m_group = new HashMap<Integer, String>(); 
	// 保存子项
	private HashMap<String, ArrayList<String>> m_child = new HashMap<String, ArrayList<String>>(); 		

	// 可下载子项(map, subway, poi)
	private ArrayList<StringPair> m_available_for_down = NavitDatabase.GetAvailableDownloadCity(); 

	// Holds both directions in one map: a city "A" with URL "u" is stored as A→u and u→A, so
	// get(url) returns the city name and get(city) returns the URL.
	private HashMap<String, String> m_city2url = new HashMap<String, String>();

	// 保存正在下载
	private HashMap<String, Downloader> m_url2downloaders = new HashMap<String, Downloader>(); 

	// Progress bar most recently bound for each downloading URL; the progress handler updates only
	// the bar stored here.
	private HashMap<String, ProgressBar> m_url2progress = new HashMap<String, ProgressBar>();		
	// Size and bytes done for each URL; the progress handler adds to these counts, and the
	// downloading rows read them to draw their bars.
	private HashMap<String, LoadInfo> m_url2loadInfo = new HashMap<String, LoadInfo>();

	// Kept from init; no code here reads it.
	private NavitGraphics navit_graphics;

	// Lets the anonymous listeners in init reach this layout, since this inside them means the
	// listener.
	private MapDownloadLayout thiz = this;

	// Chooses which screen RefreshItem shows; the download button and the back key change it.
	VIEW_STATE m_view_state = VIEW_STATE.ROOT_VIEW;
	enum VIEW_STATE
	{
		ROOT_VIEW, DOWNLAOD_VIEW
	}

	public MapDownloadLayout(Context context)
	{
		super(context);
	}

	public MapDownloadLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);	
	}

	public MapDownloadLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}	

	// Switches the visible widgets to match m_view_state and installs a new adapter on each call,
	// so the lists are rebuilt from the current data.
	private void RefreshItem()
	{				
		// root page, choose map, navi, poi
		if(m_view_state == VIEW_STATE.ROOT_VIEW)
		{			
			m_expandable_listview.setVisibility(View.INVISIBLE);
			m_download_button.setVisibility(View.VISIBLE);
			m_listview.setVisibility(View.VISIBLE);
			m_listview.setAdapter(new RootItemAdapter(activity));				
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Puts the root list between the title and the download button so the button stays
			// visible.
			lp.addRule(RelativeLayout.ABOVE, m_download_button.getId());
			lp.addRule(RelativeLayout.BELOW, R.id.map_download_title);
			m_listview.setLayoutParams(lp);
		}
		// download page, choose download city name
		else if(m_view_state == VIEW_STATE.DOWNLAOD_VIEW)
		{
			m_expandable_listview.setVisibility(View.VISIBLE);
			m_download_button.setVisibility(View.INVISIBLE);
			m_listview.setVisibility(View.INVISIBLE);
			m_expandable_listview.setAdapter(new ExpandInfoAdapter(activity));
			// Opens every group; the range comes from m_group, whose keys are 0 to 2.
			for(int i = 0; i < m_group.size(); i++)
			{
				m_expandable_listview.expandGroup(i);
			}					
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.BELOW, R.id.map_download_title);
			m_expandable_listview.setLayoutParams(lp);				
		}
	}

	// Runs on the thread that created the layout, so refreshes posted from the subway worker
	// thread touch views only on that thread.
	private Handler myHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg_values[msg.what])
			{
			// There is no break here, so after RefreshItem the code goes on into the
			// MSG_REFRESH_LIST case and also refreshes the root list adapter.
			case MSG_REFRESH_ITEM: 
				RefreshItem();
			case MSG_REFRESH_LIST: 
				((RootItemAdapter)m_listview.getAdapter()).notifyDataSetChanged();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	// Must be called after this layout's children are inflated, because findViewById needs them;
	// the steps below run in a set order.
	public void init(Activity activity, RelativeLayout last_layout, NavitGraphics navit_graphics)
	{
		this.activity = activity;
		this.last_layout = last_layout;
		this.navit_graphics = navit_graphics;

		// 初始化组件
		m_expandable_listview = (ExpandableListView)findViewById(R.id.map_download_expandable_list);
		// These three views must exist in the inflated layout; RefreshItem and the adapters use
		// them without checking.
		m_listview = (ListView)findViewById(R.id.map_download_list);
		m_download_button = (Button)findViewById(R.id.map_download_download_button);

		// Opens the database before any NavitDatabase query below runs.
		NavitDatabase.GetDB(activity, "Navit");

		// 跳转下载页面
		m_download_button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				m_view_state = VIEW_STATE.DOWNLAOD_VIEW;
				Message.obtain(myHandler, msg_type.MSG_REFRESH_ITEM.ordinal()).sendToTarget();
			}
		});

		// The row position matches the data type used by ChooseDataAlertDialog, because
		// RootItemAdapter puts map, subway and POI at 0, 1 and 2.
		m_listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				// type: 0 -- map
					 //      1 -- subway
					 //      2 -- poi
				ChooseDataAlertDialog dlg = new ChooseDataAlertDialog(thiz.activity, arg2);
				dlg.show();
			}
		});

		/**
		 *  m_group 分组ID与分组名(城市list/正在下载list/已经下载list) 之间的映射
		 *  m_city2url 城市名与url（下载用）之间的双向映射
		 *  */
		ArrayList<String> tmp = new ArrayList<String>();
		// Fills m_city2url before downloads resume below, since the resume loop uses it to turn a
		// URL into a city file name.
		for(StringPair sp : m_available_for_down)
		{
			tmp.add(sp.first);			
			m_city2url.put(sp.first, sp.second);
			m_city2url.put(sp.second, sp.first);
		}

		// Group ids 0, 1 and 2 are fixed; getChildView and the progress handler pick a group's
		// behaviour by these numbers.
		AddItem(0, "Available For Download", tmp);
		AddItem(1, "Downloading", NavitDatabase.GetDownloadingCity());
		AddItem(2, "Downloaded", GetFileNameList(1));
		ArrayList<DownloadInfo> infos = NavitDatabase.GetAllDownloadInfo();

		// Resumes each download stored in the database with one thread, writing to
		// /navit/<city>.zip, and registers it before starting so progress messages find their
		// LoadInfo.
		for(DownloadInfo info : infos)
		{
			String url = info.GetUrl();
			int threadcount = 1;
			String local_file = Environment.getExternalStorageDirectory().getAbsolutePath() + "/navit/" + m_city2url.get(url) + ".zip";
			Downloader downloader = new Downloader(url, local_file, threadcount, activity, m_progress_bar_handler);
			m_url2downloaders.put(url,downloader);
			LoadInfo loadInfo = downloader.GetDownloaderInfo();
			m_url2loadInfo.remove(url);
			m_url2loadInfo.put(url, loadInfo);
			downloader.Download();							
		}

		// Posts the first screen refresh so it runs after init returns.
		Message.obtain(myHandler, msg_type.MSG_REFRESH_ITEM.ordinal()).sendToTarget();
	}

	/**
	 * 在分组中添加子项
	 * @param i 分组id
	 * @param str 组名
	 * @param children 组中group的成员的列表
	 */
	private void AddItem(int i, String str, ArrayList<String> children)
	{
		m_group.put(i, str);
		m_child.put(str, children);
	}

	/**
	 * judge if the file already exists in the directory
	 * @param fname (city name)
	 */
	public static boolean FileAlreadyExists(String fname)
	{
		// type: 0 -- map
		//      1 -- subway
		//      2 -- poi
		return (GetFileNameList(1).indexOf(fname) != -1);
	}

	// Lists base names (no folder and no last extension) of files in /navit/ whose extension
	// matches data_type; for example "Paris.odb" gives "Paris" for type 2.
	public static ArrayList<String> GetFileNameList(int data_type)
	{
		ArrayList<String> ret = new ArrayList<String>();
		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/navit/";
		File[] files = new File(filePath).listFiles();
		// listFiles returns null if the folder cannot be listed; the loop reads the result without
		// a check.
		for(File file : files)
		{
			if(CheckFileType(file.getAbsolutePath(), data_type))
			{		
				ret.add(file.getPath().substring(file.getAbsolutePath().lastIndexOf("/") + 1, file.getAbsolutePath().lastIndexOf(".")));
			}
		}
		return ret;
	}

	// Same filter as GetFileNameList, but it scans NavitDatabase.DB_PATH and keeps full file names
	// with their extension.
	public static ArrayList<String> GetFileList(int data_type)
	{
		ArrayList<String> ret = new ArrayList<String>();
		String filePath = NavitDatabase.DB_PATH;
		File[] files = new File(filePath).listFiles();
		for(File file : files)
		{
			if(CheckFileType(file.getAbsolutePath(), data_type))
			{					
				ret.add(file.getPath().substring(file.getAbsolutePath().lastIndexOf("/") + 1));
			}
		}
		return ret;
	}

	// Tests only the text after the last dot, ignoring case: type 0 accepts bin or aholic, 1
	// accepts txt, 2 accepts odb. "City.BIN" passes for type 0; a name with no dot never passes.
	public static boolean CheckFileType(String file_name, int data_type)
	{
		boolean ret = false;
		if(file_name.lastIndexOf(".") != -1)
		{
			String file_end = file_name.substring(file_name.lastIndexOf(".") + 1, file_name.length());
			file_end = file_end.toLowerCase();			
			if((data_type == 0 && (file_end.equals("bin") || file_end.equals("aholic")))
			   ||(data_type == 1 && file_end.equals("txt"))||(data_type == 2 && file_end.equals("odb")))
			{
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// getRepeatCount() == 0 ignores auto-repeat, so holding back does not skip both screens.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && m_view_state == VIEW_STATE.DOWNLAOD_VIEW)
		{
			m_view_state = VIEW_STATE.ROOT_VIEW;
			Message.obtain(myHandler, msg_type.MSG_REFRESH_ITEM.ordinal()).sendToTarget();	
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			// From the root screen, back puts the activity's previous layout back in place.
			activity.setContentView(last_layout);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// Reads its data straight from m_group and m_child, so changes to those maps show after
	// notifyDataSetChanged.
	class ExpandInfoAdapter extends BaseExpandableListAdapter
	{
		private LayoutInflater inflater;
		Context context;

		public ExpandInfoAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
			this.context = context;	
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) 
		{
			// Goes from group position to group name in m_group, then to that name's list in
			// m_child.
			return m_child.get(m_group.get(groupPosition)).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return childPosition;
		}

		/**
		 * Ignores convertView and inflates a new row on each call, so no state from another row is
		 * carried over; each group id gets its own row layout and button action.
		 */
		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) 
		{
			final int gp = groupPosition;
			final int cp = childPosition;
			if(groupPosition == 0)
			{
				convertView = inflater.inflate(R.layout.map_download_child_list_item, null);
				TextView text = (TextView)convertView.findViewById(R.id.map_download_child_list_item_text_id);
				text.setText(getChild(groupPosition, childPosition) + "");
				final Button button = (Button)convertView.findViewById(R.id.map_download_child_list_item_button_id);
				button.setText("Add");
				
				// Add stays disabled while a Downloader exists for the city's URL, or while
				// FileAlreadyExists reports the name among the /navit/ .txt files.
				if(m_url2downloaders.get(m_city2url.get(getChild(groupPosition, childPosition))) != null
						|| FileAlreadyExists(getChild(groupPosition, childPosition) + ""))
				{
					button.setEnabled(false);
				}
				button.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0) 
					{
						// The URL and target /navit/<city>.zip are worked out again from the child
						// at click time.
						String url = m_city2url.get(getChild(gp, cp));
						String localfile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/navit/" + getChild(gp, cp) + ".zip";	
					
						int threadcount = 1;
						
						// 因为在哈希表中已经插入了(getChild(gx, cx),url)
						m_child.get(m_group.get(1)).add(getChild(gp, cp) + "");		
						// One thread per download, and the same progress handler as the resumed
						// downloads.
						Downloader downloader = new Downloader(url, localfile, threadcount, activity, m_progress_bar_handler);

						m_url2downloaders.put(url, downloader);
						LoadInfo loadInfo = downloader.GetDownloaderInfo();
						m_url2loadInfo.remove(url);
						m_url2loadInfo.put(url, loadInfo);
						downloader.Download();
						((ExpandInfoAdapter)m_expandable_listview.getExpandableListAdapter()).notifyDataSetChanged();
					}
				});				
			}
			else if(groupPosition == 1)
			{
				// Row for the downloading group: a Pause/Start button and a progress bar.
				convertView = inflater.inflate(R.layout.map_download_downloading_list_item, null);
				TextView text = (TextView)convertView.findViewById(R.id.map_download_downloading_list_item_text_id);
				text.setText(getChild(groupPosition, childPosition) + "");
				final Button button = (Button)convertView.findViewById(R.id.map_download_downloading_list_item_button_id);
				// The label shows the current state: "Pause" while the downloader reports
				// downloading, otherwise "Start".
				if(m_url2downloaders.get(m_city2url.get(getChild(groupPosition, childPosition))) != null 
						&& m_url2downloaders.get(m_city2url.get(getChild(groupPosition, childPosition))).IsDownloading())
				{
					button.setText("Pause");
				}
				else
				{
					button.setText("Start");
				}
				// Assumes a LoadInfo exists for this city's URL; every path that adds a city to
				// this group also stores one.
				ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.map_download_downloading_list_item_bar_id);
				progressBar.setMax(m_url2loadInfo.get(m_city2url.get(getChild(groupPosition, childPosition))).GetFileSize());
				progressBar.setProgress(m_url2loadInfo.get(m_city2url.get(getChild(groupPosition, childPosition))).GetComplete());
				// Replaces any older bar for the URL, since rebuilt rows bring new ProgressBar
				// objects and the handler must update the one on screen.
				m_url2progress.remove(m_city2url.get(getChild(groupPosition, childPosition)));
				m_url2progress.put(m_city2url.get(getChild(groupPosition, childPosition)), progressBar);
				button.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0) 
					{
						Button button = (Button)arg0;
						// The button's own label is the state: "Pause" pauses, and anything else
						// restarts with a refreshed LoadInfo.
						if(button.getText().equals("Pause"))
						{
							String url = m_city2url.get(getChild(gp, cp));
							Downloader downloader = m_url2downloaders.get(url);
							downloader.Pause();	
							button.setText("Start");
						}
						else
						{
							String url = m_city2url.get(getChild(gp, cp));
							Downloader downloader = m_url2downloaders.get(url);
							LoadInfo loadInfo = downloader.GetDownloaderInfo();
							m_url2loadInfo.remove(url);
							m_url2loadInfo.put(url, loadInfo);
							downloader.Download();
							button.setText("Pause");
						}
					}
				});
			}
			else if(groupPosition == 2)
			{
				// Row for the downloaded group; it reuses the Add row layout with a Delete action.
				convertView = inflater.inflate(R.layout.map_download_child_list_item, null);
				TextView text = (TextView)convertView.findViewById(R.id.map_download_child_list_item_text_id);
				text.setText(getChild(groupPosition, childPosition) + "");
				final Button button = (Button)convertView.findViewById(R.id.map_download_child_list_item_button_id);
				button.setText("Delete");	
				button.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View arg0) 
					{
						// Refuses deletion if the name is the current map, the queued NEXT_MAP, or
						// the current subway data, and shows "map in use" instead.
						if(!(NavitDatabase.GetCurrentMap().equals(getChild(gp, cp) + ""))&&!(NavitDatabase.NEXT_MAP.equals(getChild(gp, cp) + ""))&&!(NavitDatabase.GetCurrentSubway().equals(getChild(gp, cp) + "")))
						{								
							// 删除已下载好的地图版本时应同时删除其对应的地铁和poi等
							ArrayList<String> ret = new ArrayList<String>();
							String filePath = NavitDatabase.DB_PATH;
							File[] files = new File(filePath).listFiles();
							for(File file : files)
							{
								// Matches files in DB_PATH whose names start with the city name
								// plus a dot: "Paris." matches "Paris.bin.aholic" and "Paris.odb"
								// but not "Paris2.bin".
								if(file.getName().indexOf(getChild(gp, cp) + ".") == 0)
								{	
									ret.add(file.getPath());
								}
							}
							for(String s : ret)
							{
								File f = new File(s);
								f.delete();
							}
							
							// Removes by index, so cp must still be this child's position when the
							// click happens.
							m_child.get(m_group.get(gp)).remove(cp);
							((ExpandInfoAdapter)m_expandable_listview.getExpandableListAdapter()).notifyDataSetChanged();
						}
						else
						{
							Toast.makeText(activity, "map in use", Toast.LENGTH_LONG).show();
						}	
					}
				});
			}
			return convertView;
		}

		/**
		 * Each group's child count is the size of its list in m_child.
		 */
		@Override
		public int getChildrenCount(int groupPosition) 
		{
			return m_child.get(m_group.get(groupPosition)).size();
		}



		@Override
		public Object getGroup(int groupPosition)
		{
			return m_group.get(groupPosition);
		}

		@Override
		public int getGroupCount()
		{
			return m_group.size();
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		/**
		 * Inflates a fresh header on each call and shows the group name from m_group.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
		{		
			View view = inflater.inflate(R.layout.map_download_group_list_item, null);
			TextView text = (TextView)view.findViewById(R.id.map_download_group_list_item_text_id);
			text.setText(getGroup(groupPosition) + "");
			return view;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) 
		{
			return false;
		}	
	}

	// Fixed three-row list for the root screen; each row reads its current value from
	// NavitDatabase when drawn.
	class RootItemAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;

		public RootItemAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() 
		{
			// Rows 0, 1 and 2 are map, subway and POI; any other position falls to the POI branch.
			return 3;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = inflater.inflate(R.layout.map_download_choose_list_item, null);			
			TextView textView = (TextView)view.findViewById(R.id.map_download_choose_list_item_text_id);
			if(position == 0)
			{								
				textView.setText("Map Data");				
				textView = (TextView)view.findViewById(R.id.map_download_choose_list_item_value_id);
				textView.setText(NavitDatabase.GetCurrentMap());
			}
			else if(position == 1)
			{
				textView.setText("Subway Data");
				textView = (TextView)view.findViewById(R.id.map_download_choose_list_item_value_id);
				textView.setText(NavitDatabase.GetCurrentSubway());
			}
			else
			{
				textView.setText("POI Data");
				TextView textView1 = (TextView)view.findViewById(R.id.map_download_choose_list_item_value_id);
				textView1.setText(NavitDatabase.GetCurrentPOI());
			}
			return view;
		}
	}

	// Builder for a single-choice list of local files of one data type; the chosen name applies
	// only when OK is pressed.
	class ChooseDataAlertDialog extends AlertDialog.Builder
	{
		String m_sel_string = "";
		int m_data_type = 0;

		public ChooseDataAlertDialog(Context context, int data_type)
		{
			super(context);
			setCancelable(true);
			m_data_type = data_type;
			String title = "";
			if(data_type == 0)
			{
				title = "Map Data";
			}
			else if(data_type == 1)
			{
				title = "Subway Data";
			}
			else if(data_type == 2)
			{
				title = "POI Data";
			}
			setTitle(title);
			ArrayList<String> filelist = GetFileNameList(data_type);		
			String[] array = new String [filelist.size()];

			// -1 means no item is checked at first, so OK does nothing until the user picks one.
			int chose = -1;

			setSingleChoiceItems(filelist.toArray(array), chose,
					new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// Lists the files again and takes index which, so the chosen name matches the
					// shown item only if the folder has not changed.
					m_sel_string = GetFileNameList(m_data_type).get(which);
				}
			});

			setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{				
					// An empty selection skips every change, but the root list still refreshes.
					if(!m_sel_string.equals(""))
					{					
						if(m_data_type == 0)
						{
							// show() returns the dialog it creates, so the check passes once the
							// notice is shown and ChangeMap then runs.
							AlertDialog.Builder dlg = new AlertDialog.Builder(activity).setTitle("Change on map will take effects when app restart");
							if(dlg.show() != null)
							{
								NavitDatabase.ChangeMap(activity, m_sel_string);
							}
						}
						if(m_data_type == 1)
						{
							// Updates the subway path off the UI thread, then posts
							// MSG_REFRESH_LIST so the root row updates on the handler's thread.
							new Thread(
								new Runnable()
								{
									public void run() 
									{
									   NavitDatabase.UpdataSubwayDataPath(activity, m_sel_string);
									   Message.obtain(myHandler, msg_type.MSG_REFRESH_LIST.ordinal()).sendToTarget();
									}
								}
							).start();
						}
						if(m_data_type == 2)
						{
							NavitDatabase.ChangePOI(activity, m_sel_string);
						}
					}	
					((RootItemAdapter)m_listview.getAdapter()).notifyDataSetChanged();
				}
			});
		}
	}

	// Returns false when the archive could not be read or an entry could not be written.
	public static boolean Unzip(String zipFile, String outputPath)
	{
		// The whole loop shares one try, so the first failing entry stops the unpack and any
		// entries already written stay on disk.
		ZipInputStream zin = null;
		try
		{
			zin = new ZipInputStream(new FileInputStream(zipFile));
			while (true)
			{
				// getNextEntry returns null after the last entry, which ends the loop.
				ZipEntry ze = zin.getNextEntry();
				if (ze == null)
				{
					break;
				}

				// Reads the whole entry into memory before anything is written, so the path check
				// below runs before any file is created.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				while ((count = zin.read(buffer)) != -1)
				{
					baos.write(buffer, 0, count);
				}
				byte[] bytes = baos.toByteArray();
				// An entry is written only inside the output folder.
				if (!new File(outputPath + ze.getName()).getCanonicalPath().startsWith(new File(outputPath).getCanonicalPath() + File.separator))
				{
					// For example, an entry named "../x" resolves outside outputPath; this throws,
					// the catch returns false, and the caller keeps the zip.
					throw new IOException("zip entry outside the folder: " + ze.getName());
				}
				// outputPath is joined with the entry name directly, so it must end with a
				// separator; the caller passes ".../navit/".
				FileOutputStream fout = new FileOutputStream(outputPath + ze.getName());
				try
				{
					fout.write(bytes);
				}
				finally
				{
					fout.close();
				}
				// .bin entries get the ".aholic" suffix appended
				if(ze.getName().indexOf(".bin") != -1)
				{
					// Any entry whose name contains ".bin" gets ".aholic" appended, so "city.bin"
					// becomes "city.bin.aholic", which CheckFileType accepts as map data.
					File f=new File(outputPath + ze.getName());
					f.renameTo(new File(outputPath + ze.getName() + ".aholic"));
				}
			}
		} 
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
			return false;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			if (zin != null)
			{
				try
				{
					zin.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}	
		return true;
	}

	// Receives progress from the downloaders: what 1 carries the URL in obj and the number of new
	// bytes in arg1.
	private Handler m_progress_bar_handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if(msg.what == 1)
			{
				String url = (String)msg.obj;
				int length = msg.arg1;
				// Adds each chunk to the running count: with a 1000-byte file, 900 done plus arg1
				// 100 gives 1000, which meets the completion check below.
				m_url2loadInfo.get(url).SetComplete(m_url2loadInfo.get(url).GetComplete() + length);
				ProgressBar progressBar = m_url2progress.get(url);
				if(progressBar != null)
				{
					progressBar.setProgress(m_url2loadInfo.get(url).GetComplete());
				}
				// Completion is handled whether or not the download list has been shown.
				if(m_url2loadInfo.get(url).GetComplete() == m_url2loadInfo.get(url).GetFileSize())
				{
					// Completion needs an exact match, so the count must reach the file size and
					// not pass it.
					Toast.makeText(activity, "download complete", Toast.LENGTH_LONG).show();
					
					// Clears the stored download record and resets the downloader, then removes
					// every map entry for the URL so nothing treats it as in progress.
					m_url2downloaders.get(url).DeleteUrl(url);
					m_url2downloaders.get(url).Reset();
					m_url2downloaders.remove(url);
					m_url2loadInfo.remove(url);
					m_url2progress.remove(url);
					// 开始更换分组 Downloading -> Downloaded
					m_child.get(m_group.get(1)).remove(m_child.get(m_group.get(1)).indexOf(m_city2url.get(url)));
					// The city name comes from the reverse URL→city entry in m_city2url.
					m_child.get(m_group.get(2)).add(m_city2url.get(url));
						
					// 下载结束解压已下载的文件(存放为".aholic"后缀)
					String outputPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/navit/";
					// Base path without ".zip"; the same name is used to open and then delete the
					// archive.
					String zipFile = outputPath + m_city2url.get(url);						        
					// The zip is deleted only after a full unpack; on failure it stays, and the
					// city is taken back out of the downloaded group.
					if(Unzip(zipFile+".zip", outputPath))
					{
						// 删除zip文件节省空间
						File f=new File(zipFile+ ".zip");
						f.delete();
					}
					else
					{
						// The zip is kept and the city is not shown as downloaded.
						m_child.get(m_group.get(2)).remove(m_city2url.get(url));
						Toast.makeText(activity, "unzip failed", Toast.LENGTH_LONG).show();
					}
				}
				// The expandable list has no adapter until the download screen has been opened
				// once, so the refresh is skipped before then.
				if(m_expandable_listview.getExpandableListAdapter() != null)
				{
					((ExpandInfoAdapter)m_expandable_listview.getExpandableListAdapter()).notifyDataSetChanged();
				}
			}					
		};
	};

}
