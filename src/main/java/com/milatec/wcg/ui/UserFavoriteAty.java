/*
 * Shows the user's followed goods as a paged pull-to-refresh list loaded from the MemberCenter
 * myFollow call. Each reply goes to onComplete, which tags every row with a zero count and posts a
 * message. handleOtherMessage then builds a new adapter for page 1, appends later pages, or steps
 * page back when a load returns nothing. Each row can unfollow its item, which removes the row at
 * once and posts Good delFollow. Each row's plus and minus buttons change its on-screen count and
 * the local "shopping" table. Two back presses within three seconds pop every activity.
 */
package com.milatec.wcg.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.zero.android.common.util.JSONUtils;
import cn.zero.android.common.util.ListUtils;
import cn.zero.android.common.util.MapUtils;
import cn.zero.android.common.util.ObjectUtils;
import cn.zero.android.common.util.ToastUtils;
import cn.zero.android.common.view.XListView;

import com.milatec.wcg.database.DBHelper;
import com.zero.frame.imageloader.ImageLoader;
import com.zero.frame.tool.Commonly;
import com.zero.frame.tool.StackManager;
import com.zero.frame.ui.BaseAty;
import com.zero.frame.web.APITool;
import com.zero.frame.web.Parameters;

import java.util.ArrayList;
import java.util.Map;

public class UserFavoriteAty extends BaseAty implements
        AdapterView.OnItemClickListener,
        XListView.IXListViewListener, View.OnClickListener {
    /**
     * Replaced by a new instance whenever a first page is shown, so it always wraps the current
     * Followmap object.
     */
    private MyAdapter adapter;
    private DBHelper db;
    private TabHost tab;
    private XListView listView;
    private ContentValues values;
    private final int MESSAGE_REMOVE = 8995;
    /**
     * One-based page index sent as "p". onLoadMore raises it, onRefresh and onResume reset it to
     * 1, and an empty later page lowers it again.
     */
    private int page = 1;
    /**
     * Rows on screen: a first page replaces this list object, while later pages are appended to it
     * in place.
     */
    private ArrayList<Map<String, String>> Followmap = new ArrayList<Map<String, String>>();
    /**
     * Last non-empty later page, kept until MESSAGE_LOADMORE moves it into Followmap.
     */
    private ArrayList<Map<String, String>> Followmore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
        setTitle("我的关注");
        setTitlebarBackgroud(R.color.wcg_backgroud);
        setRightGone();
        // Guests get no request; onResume shows them the empty view instead.
        if (Commonly.isLogin(this)) {
            showProgressContent();
            myFollow();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after onCreate, so on first open a logged-in user's page 1 is
        // requested here as well.
        if (!Commonly.isLogin(this)) {
            listView = (XListView) findViewById(android.R.id.list);
            listView.setEmptyView(findViewById(android.R.id.empty));

        } else {
            // Old rows are cleared and an adapter is set over the now-empty list, so the list
            // shows nothing until the new first page arrives.
            if (!ListUtils.isEmpty(Followmap)) {
                Followmap.clear();
            }
            page = 1;
            showProgressContent();
            myFollow();
            adapter = new MyAdapter();
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

        }

    }

    /*
     * (non-Javadoc)
     *
     * @see com.zero.frame.ui.BaseAty#getLayoutResId()
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.aty_collect;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zero.frame.ui.BaseAty#initialized()
     */

    @Override
    protected void initialized() {


    }

    /*
     * (non-Javadoc)
     *
     * @see com.zero.frame.ui.BaseAty#setupViews()
     */
    @Override
    protected void setupViews() {
        listView = (XListView) findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        // 设置是否可以上拉加载
        listView.setPullLoadEnable(true);
        // 设置是否可以下拉刷新
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(this);

        findViewById(R.id.btn_goshopping).setOnClickListener(this);

    }

    @Override
    public void onRefresh() {
        // The refresh indicator stops at once instead of waiting for the reply, and
        // MESSAGE_COMPLETE stops it again.
        listView.stopRefresh();
        page = 1;
        myFollow();
    }

    @Override
    public void onLoadMore() {
        // Example: with page 2 shown, a pull asks for page 3. If that page is empty,
        // MESSAGE_NOMORE sets page back to 2, so the next pull asks for 3 again.
        page = page + 1;
        myFollow();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.
     * widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

    }

    /*
     * (non-Javadoc)
     *
     * @see com.zero.frame.ui.BaseAty#onOtherClick(int)
     */
    @Override
    protected void onOtherClick(int flag) {
        super.onOtherClick(flag);
        switch (flag) {
            case R.id.btn_goshopping:
                // Opens the main screen and closes this one, so back does not return here.
                Intent intent = new Intent(this, MainAty.class);
                startActivity(intent);
                finish();
                break;

            default:
                break;
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.zero.frame.ui.BaseAty#onComplete(java.lang.String, java.lang.String)
     */
    @Override
    public void onComplete(String method, String jsonStr) {
        if (method.equals("myFollow")) {
            // Page 1 replaces the whole list. Any later page is kept apart until the UI handler
            // merges it.
            if (page == 1) {
                Followmap = JSONUtils.parseKeyAndValueToMapList(jsonStr);
                if (!ListUtils.isEmpty(Followmap)) {
                    for (int i = 0; i < Followmap.size(); i++) {
                        Map<String, String> map = Followmap.get(i);
                        // The count always starts at "0" on load, whatever the cart table holds
                        // for the item.
                        map.put("num", "0");
                        map.put("type", "10");

                    }
                } else {
                    // An empty or unreadable first page still gets its own adapter.
                    Followmap = new ArrayList<Map<String, String>>();
                }
                sendMessage(MESSAGE_COMPLETE);
            } else {
                // Later pages are tagged the same way so their plus and minus buttons work alike.
                Followmore = JSONUtils.parseKeyAndValueToMapList(jsonStr);
                if (!ListUtils.isEmpty(Followmore)) {
                    for (int i = 0; i < Followmore.size(); i++) {
                        Map<String, String> map = Followmore.get(i);
                        map.put("num", "0");
                        map.put("type", "10");

                    }
                    sendMessage(MESSAGE_LOADMORE);
                } else {
                    sendMessage(MESSAGE_NOMORE);
                }
            }
        }
        if (method.equals("delFollow")) {
            // The row was already removed locally before this request, so success only refreshes
            // and shows the server's message.
            delmap = JSONUtils.parseKeyAndValueToMap(jsonStr);
            if (!MapUtils.isEmpty(delmap)) {
                sendMessage(MESSAGE_OTHER);
            }
        }


        // The base handler is called after the page-specific messages have been posted.
        super.onComplete(method, jsonStr);
    }

    private Map<String, String> delmap;

    @Override
    protected void handleOtherMessage(Message msg) {
        super.handleOtherMessage(msg);
        switch (msg.what) {
            case MESSAGE_COMPLETE:
                // The new adapter captures the list that this first page just stored in Followmap.
                adapter = new MyAdapter();
                listView.setAdapter(adapter);
                listView.stopRefresh();
                break;
            case MESSAGE_LOADMORE:
                // Followmap is the same object the current adapter holds, so appending here and
                // notifying shows the new rows.
                Followmap.addAll(Followmore);
                adapter.notifyDataSetChanged();
                listView.stopLoadMore();
                break;
            case MESSAGE_NOMORE:
                listView.stopLoadMore();
                // Undoes the increment from onLoadMore, so the failed page is asked for again next
                // time.
                page = page - 1;
                showToast("无更多数据");
                break;
            case MESSAGE_OTHER:
                adapter.notifyDataSetChanged();
                showToast(delmap.get("message"));
                break;

            default:
                break;
        }

    }

    /**
     * Sends a GET with the user id and current page. The reply comes back to onComplete under the
     * method name "myFollow".
     */
    private void myFollow() {
        Parameters params = new Parameters();
        params.setModule("MemberCenter");
        params.setMethod("myFollow");
        params.setUrlHead("https://api.shop.example/index.php/Api/");
        params.addParam("m_id", application.getUserInfo().getUserId());
        params.addParam("p", String.valueOf(page));
        System.out.println(params.getParams());
        APITool apiTool = new APITool();
        apiTool.getApi(params, this);

    }

    /**
     * Posts an unfollow for one item, and the reply comes back to onComplete as "delFollow".
     */
    private void delFollow(String g_id) {
        Parameters params = new Parameters();
        params.setModule("Good");
        params.setMethod("delFollow");
        params.setUrlHead("https://api.shop.example/index.php/Api/");
        params.addParam("m_id", application.getUserInfo().getUserId());
        params.addParam("g_id", g_id);
        APITool apiTool = new APITool();
        apiTool.postApi(params, this);

    }

    /**
     * Time of the last back press that started the three-second exit window.
     */
    private long firstTime;
    private long exitTime;

    @Override
    public void onBackPressed() {
        // Example: a press at 10000 ms sets firstTime, and a second press at 12000 ms is within
        // 3000 ms, so all activities are popped. A press at 14000 ms would only restart the
        // window. super is never called, so a single press does not close the screen.
        if (System.currentTimeMillis() - firstTime < 3000) {
            StackManager.getActivityManager().popAllActivity();
        } else {
            firstTime = System.currentTimeMillis();
            ToastUtils.show(this, "再按一次返回桌面");
        }
    }

    /**
     * Binds one followed item per row and wires its unfollow, plus and minus buttons to the row's
     * map.
     */
    public class MyAdapter extends BaseAdapter {

        /**
         * One holder field is shared by all rows and ends up pointing at the row bound last. The
         * click listeners therefore capture map and position, not the holder.
         */
        private ViewHolder holder = null;
        private ImageLoader imageloader = new ImageLoader();
        // The list it was made with: a first page replaces Followmap on the request thread and
        // gets a new adapter.
        private final ArrayList<Map<String, String>> items = Followmap;

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Map<String, String> getItem(int position) {

            return items.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            // Captured by the click listeners below, so they change the row's map directly.
            final Map<String, String> map = getItem(position);
            if (v == null) {
                holder = new ViewHolder();
                v = View.inflate(UserFavoriteAty.this,
                        R.layout.item_collectdetail, null);
                holder.tv_title = (TextView) v
                        .findViewById(R.id.tv_wcg_detail_title);
                holder.tv_price = (TextView) v
                        .findViewById(R.id.tv_wcg_detail_price);
                holder.imgv_detail = (ImageView) v
                        .findViewById(R.id.imgv_wcg_detail_image);
                holder.imgvbtn_chart = (ImageView) v
                        .findViewById(R.id.tv_wcg_detail_imbtn_chart);
                holder.imbtn_add = (ImageButton) v
                        .findViewById(R.id.shopping_add);
                holder.imbtn_minus = (ImageButton) v
                        .findViewById(R.id.shopping_minus);
                holder.tv_num = (TextView) v
                        .findViewById(R.id.tv_shopping_detail_tv_num);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            holder.tv_title.setText(Html.fromHtml(map.get("g_name")));
            holder.tv_price.setText("¥ " + map.get("g_price"));
            holder.tv_num.setText(String.valueOf(map.get("num")));
            String url = map.get("g_pic");
            // The image view's tag keeps the last URL, so a recycled view showing the same picture
            // is not loaded again.
            if (!ObjectUtils.isEquals(url, holder.imgv_detail.getTag())) {
                imageloader.DisplayImage(url,
                        holder.imgv_detail, false);
                holder.imgv_detail.setTag(url);

            }
            // "1" means followed and shows the cancel icon; any other value shows the follow icon.
            if (map.get("is_follow").equals("1")) {
                holder.imgvbtn_chart
                        .setImageResource(R.drawable.cancel);
            } else {
                holder.imgvbtn_chart
                        .setImageResource(R.drawable.geteyes);
            }
            holder.imgvbtn_chart.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only followed rows react. The flag is set to "4", the row is dropped by
                    // position, and a progress dialog stays up while delFollow runs.
                    if (map.get("is_follow").equals("1")) {
                        map.remove("is_follow");
                        map.put("is_follow", "4");

                        Followmap.remove(position);
                        notifyDataSetChanged();
                        showProgressDialog();

                        delFollow(map.get("g_id"));
                    }

                }
            });
            holder.imbtn_add.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int g_stock;
                    // The loop only picks the row at position to read its stock. Example: g_stock
                    // 3 and num 3 give 0, so a no-stock toast shows and nothing changes.
                    int num = Integer.parseInt(map.get("num"));
                    for (int i = 0; i < Followmap.size(); i++) {
                        if (position == i) {
                            g_stock = Integer.parseInt(Followmap.get(i).get("g_stock"));
                            if (g_stock - num == 0) {
                                showToast("没有库存了");
                                return;
                            }

                        }
                    }

                    // The on-screen count rises first, and the cart table is updated afterwards.
                    num = num + 1;
                    map.remove("num");
                    map.put("num", String.valueOf(num));
                    Followmap.set(position, map);
                    notifyDataSetChanged();
                    db = new DBHelper(getApplicationContext());
                    values = new ContentValues();
                    db.open();
                    // Looks up the cart row whose id equals the item's g_id.
                    Cursor cursor = db.findOne(true, "shopping", new String[]{
                            "id", "number"}, "id=?", new String[]{
                            map.get("g_id")}, null, null, null, null);
                    // Existing cart row: number 2 becomes 3. Otherwise a new row stores the item's
                    // id, name, picture and price with number 1.
                    if (cursor.moveToFirst()) {
                        values.put("number",
                                cursor.getInt(cursor
                                        .getColumnIndex("number")) + 1);
                        if (db.update("shopping", values,
                                "id=?", new String[]{map.get("g_id")})) {
                            showToast("成功加入购物车");
                        } else {
                            showToast("加入购物车失败");
                        }
                    } else {
                        values.put("id", map.get("g_id"));
                        values.put("g_name", map.get("g_name"));
                        values.put("g_pic", map.get("g_pic"));
                        values.put("price", map.get("g_price"));
                        values.put("number", 1);
                        if (db.insert("shopping", values)) {
                            showToast("成功加入购物车");
                        } else {
                            showToast("加入购物车失败");

                        }
                    }
                    // The cursor and connection are closed after either branch, including after a
                    // failed write.
                    cursor.close();
                    db.closeConnection();

                }
            });
            holder.imbtn_minus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int num = Integer.parseInt(map.get("num"));
                    // A zero count returns early, so neither the count nor the table is lowered
                    // below what was added here.
                    if (num == 0) {
                        return;
                    }
                    num = num - 1;
                    map.remove("num");
                    map.put("num", String.valueOf(num));
                    Followmap.set(position, map);
                    notifyDataSetChanged();
                    db = new DBHelper(getApplicationContext());
                    values = new ContentValues();
                    db.open();
                    Cursor cursor = db.findOne(true, "shopping", new String[]{
                            "id", "number"}, "id=?", new String[]{
                            map.get("g_id")}, null, null, null, null);

                    // Writes the stored number minus one, for example 3 becomes 2. A success toast
                    // shows when the update reports true.
                    values.put("number", cursor.getInt(cursor
                            .getColumnIndex("number")) - 1);

                    if (db.update("shopping", values, "id=?",
                            new String[]{map.get("g_id")})) {
                        showToast("成功删除购物车内商品");
                    } else {
                        showToast("加入购物车失败");
                    }
                    cursor.close();
                    db.closeConnection();
                }
            });

            return v;
        }

    }

    /**
     * Views of one row, stored as the row view's tag so a recycled view skips the findViewById
     * calls.
     */
    class ViewHolder {

        private TextView tv_title;
        private TextView tv_price;
        private ImageView imgv_detail;
        private ImageView imgvbtn_chart;
        private TextView tv_chart;
        private TextView tv_num;
        private ImageButton imbtn_add;
        private ImageButton imbtn_minus;
    }


}
