/*
 * Shows the results of one earlier face search, chosen by the "created_at" extra. onCreate opens a
 * loading dialog and starts two separate requests, one for user info and one for the record
 * detail; their results return through the onSucess overloads in either order. mLevel starts at 0
 * and is set when the user info arrives. It decides whether thumbnails are blurred, whether the
 * copy button copies the source link or opens an upgrade dialog, and what the time label says. The
 * detail callback fills recordlist for the RecyclerView adapter, and the user callback rebinds the
 * rows and corrects the label if the detail arrived first.
 */
package com.valvatec.priavcyshield.mvp.search.face;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.request.RequestOptions;
import com.valvatec.priavcyshield.R;
import com.valvatec.priavcyshield.app.BaseActivity;
import com.valvatec.priavcyshield.constant.AppConstant;
import com.valvatec.priavcyshield.mvp.bean.SearchRecordDetailBean;
import com.valvatec.priavcyshield.mvp.bean.SearchResultBean;
import com.valvatec.priavcyshield.mvp.bean.UserBean;
import com.valvatec.priavcyshield.mvp.recharge.BuyVipActivity;
import com.valvatec.priavcyshield.mvp.search.model.SearchModel;
import com.valvatec.priavcyshield.mvp.search.view.SearchView;
import com.valvatec.priavcyshield.mvp.user.model.UserModel;
import com.valvatec.priavcyshield.mvp.user.view.UserInfoView;
import com.valvatec.priavcyshield.utils.DialogUtil;
import com.valvatec.priavcyshield.utils.ImageUtils;
import com.valvatec.priavcyshield.utils.ScreenUtil;
import com.valvatec.priavcyshield.view.BlurTransformation;
import com.valvatec.priavcyshield.view.GlideRoundedCornersTransform;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class SearchRecordDetailActivity extends BaseActivity implements SearchView, UserInfoView {


   /**
    * Backing list handed to the adapter in setAdapter; it is cleared and refilled in place so the
    * adapter keeps the same reference.
    */
   private List<SearchRecordDetailBean.DataBean> recordlist = new ArrayList<>();
   private CommonAdapter mAdapter;
   private RecyclerView mRvRecord;
   private TextView mTvSimilar;
   private String mCreated_at;
   private TextView mTvTime;
   private TextView mTvLeverUp;
   /**
    * Stays 0 until a user-info response with code 200 arrives, so anything bound or labelled
    * before then uses the restricted level-0 look.
    */
   private int mLevel;
   /**
    * Date and time parts are captured once in onCreate and reused for the time label in both
    * success callbacks, so the label shows when the screen opened, not when data arrived.
    */
   private String mYear;
   private String mMonth;
   private String mDay;
   private String mHour;
   String minute;
   String second;
   private DecimalFormat mDecimalFormat;
   private Dialog mDialog;
   private Dialog mLoadingDialog;


   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      TextView title = findViewById(R.id.tv_title_white);
      title.setText("搜索详情");
      title.setTextColor(getResources().getColor(R.color.color_0));
      ImageView back = findViewById(R.id.iv_back_white);
      mRvRecord = findViewById(R.id.rv_search_detail);
      mTvSimilar = findViewById(R.id.tv_search_result_title);
      mTvTime = findViewById(R.id.tv_now_time);
      mTvLeverUp = findViewById(R.id.tv_leverup);
      Intent record = getIntent();
      // Key of the record to load; created_at() returns it and gives null if the extra is absent.
      mCreated_at = record.getStringExtra("created_at");
      //显示动画框
      mLoadingDialog = DialogUtil.createLoadingDialog(this, "");
      mLoadingDialog.show();
      //获取用户信息和搜索详情结果
      UserModel mUserModel = new UserModel(this, this);
      mUserModel.getUserInfo();
      SearchModel mSearchModel = new SearchModel(this, this);
      mSearchModel.getRecordDetail();
      back.setOnClickListener((v) -> finish());

      // The clock is pinned to GMT+8 whatever the device time zone is.
      Calendar c = Calendar.getInstance();
      TimeZone timeZone = TimeZone.getTimeZone("GMT+8:00");
      c.setTimeZone(timeZone);
      mYear = String.valueOf(c.get(Calendar.YEAR));
      mMonth = String.valueOf(c.get(Calendar.MONTH) + 1);
      mDay = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
      // Calendar.HOUR runs 0–11, so 12 is added in the PM half to get a 24-hour value: 3 PM gives
      // 15. The hour is not zero-padded, so 9 AM shows as "9".
      if (c.get(Calendar.AM_PM) == 0) {
         mHour = String.valueOf(c.get(Calendar.HOUR));
      } else {
         mHour = String.valueOf(c.get(Calendar.HOUR) + 12);
      }
      // Single-digit minutes and seconds get a leading zero: 7 becomes "07".
      if (c.get(Calendar.MINUTE) >= 10)
         minute = String.valueOf(c.get(Calendar.MINUTE));
      else
         minute = "0" + c.get(Calendar.MINUTE);
      if (c.get(Calendar.SECOND) >= 10)
         second = String.valueOf(c.get(Calendar.SECOND));
      else
         second = "0" + c.get(Calendar.SECOND);
      // Two fixed decimals for similarities: "87.456" is shown as "87.46".
      mDecimalFormat = new DecimalFormat("0.00");
      setAdapter();
      mTvLeverUp.setOnClickListener((v) ->
         startActivity(new Intent(this, BuyVipActivity.class))
      );
   }


   /**
    * Builds the upgrade dialog at four fifths of the screen width. It is shown only at level 0;
    * any other level just hides the level-up button.
    */
   private void usedFreetimes() {
      mDialog = DialogUtil
         .showDialog(this, R.layout.item_face_search_tip, ScreenUtil.getScreenWidth(this) * 4 / 5,
            ViewGroup.LayoutParams.WRAP_CONTENT);
      TextView tvDiaTitle = mDialog.findViewById(R.id.tv_dialog_title);
      TextView okButton = mDialog.findViewById(R.id.tv_ok_dialog);

      if (mLevel == 0) {
         mTvLeverUp.setVisibility(View.VISIBLE);
         tvDiaTitle.setText("免费体验机会，无法使用该功能，升级后可获取使用权限，是否升级？");
         okButton.setText("前往升级");
         mDialog.show();
      } else {
         mTvLeverUp.setVisibility(View.GONE);
      }
      // The close icon cancels the dialog, and the OK button opens the purchase screen while
      // leaving the dialog open.
      mDialog.findViewById(R.id.ib_close_dialog).setOnClickListener(view -> {
         mDialog.cancel();
      });
      mDialog.findViewById(R.id.tv_ok_dialog).setOnClickListener(view -> {
         startActivity(new Intent(this, BuyVipActivity.class));
      });
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Open dialogs are dismissed so no window stays attached to the destroyed activity.
      if (mDialog != null)
         mDialog.dismiss();
      DialogUtil.closeDialog(mLoadingDialog);
   }

   @Override
   public int initLayout() {
      return R.layout.activity_search_record_detail;
   }


   /**
    * 适配器
    */
   private void setAdapter() {
      // convert reads mLevel each time a row is bound, so calling notifyDataSetChanged after the
      // level changes redraws every row with the new blur and button style.
      mAdapter = new CommonAdapter<SearchRecordDetailBean.DataBean>(this, R.layout.item_detail, recordlist) {

         @Override
         protected void convert(ViewHolder holder, SearchRecordDetailBean.DataBean dataBean, int position) {
            ImageView ivRecord = holder.getView(R.id.iv_search_detail);
            ImageView header = holder.getView(R.id.iv_search_detail_header);
            TextView tvSim = holder.getView(R.id.iv_search_detail_similar);
            TextView tvCopy = holder.getView(R.id.tv_copy);

            // The similarity string is parsed as a double and an empty value gives a blank label:
            // "92.3" becomes "相似度≈92.30".
            tvSim.setText(TextUtils.isEmpty(dataBean.getSimilarity()) ? "" :
               "相似度≈" + mDecimalFormat.format(Double.parseDouble(dataBean.getSimilarity())));

            // At level 0 the image goes through BlurTransformation(30, 3) and then rounded corners
            // of 40. bitmapTransform applies both in that order.
            if (mLevel == 0) {
               MultiTransformation multiTransformation = new MultiTransformation(
                  new BlurTransformation(30, 3),
                  new GlideRoundedCornersTransform(40,
                     GlideRoundedCornersTransform.CornerType.ALL));
               Glide.with(SearchRecordDetailActivity.this).load(dataBean.getUrl_to_image())
                  .apply(RequestOptions.bitmapTransform(multiTransformation)
                     .placeholder(R.drawable.pic_loading)
                     .error(R.drawable.pic_err))
                  .into(ivRecord);
            } else {
               // optionalTransform applies only the rounded corners. Glide skips an optional
               // transform for resource types it cannot transform instead of failing the load.
               RequestOptions requestOptions = new RequestOptions()
                  .optionalTransform(new GlideRoundedCornersTransform(40,
                     GlideRoundedCornersTransform.CornerType.ALL));
               Glide.with(SearchRecordDetailActivity.this).load(dataBean.getUrl_to_image())
                  .apply(requestOptions.placeholder(R.drawable.pic_loading)
                     .error(R.drawable.pic_err))
                  .into(ivRecord);
            }
            // The small face crop is decoded locally from base64 and is never blurred.
            header.setImageBitmap(ImageUtils.base64ToPicture(dataBean.getSmall_base64()));
            if (mLevel == 0)
               tvCopy.setBackgroundResource(R.drawable.shape_copy_gray);
            else
               tvCopy.setBackgroundResource(R.drawable.shape_blue_button);
            tvCopy.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  // At level 0 a click opens the upgrade dialog instead of copying the link.
                  if (mLevel == 0) {
                     //显示开通会员对话框
                     usedFreetimes();

                  } else {
                     // 获取系统剪贴板
                     ClipboardManager clipboard = (ClipboardManager) getSystemService(
                        SearchRecordDetailActivity.this.CLIPBOARD_SERVICE);
                     // Puts the result's source URL on the system clipboard, and the centered
                     // toast below tells the user to paste it into a browser.
                     clipboard.setText(dataBean.getUrl_to_source());
                     // 弹出提示框
                     Toast toast = Toast
                        .makeText(SearchRecordDetailActivity.this, "链接已复制，请粘贴至浏览器打开",
                           Toast.LENGTH_SHORT);
                     toast.setGravity(Gravity.CENTER, 0, 0);
                     toast.show();
                     Log.e("复制的内容", "onClick: " + dataBean.getUrl_to_source());
                  }
               }
            });
         }
      };
      mRvRecord.setLayoutManager(new LinearLayoutManager(this));
      mRvRecord.setAdapter(mAdapter);
   }

   /**
    * Copies text as a plain-text ClipData with no label and shows the same toast.
    */
   private void copy(String text) {
      ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
      clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
      Toast.makeText(this, "链接已复制，请粘贴至浏览器打开", Toast.LENGTH_SHORT).show();
   }


   @Override
   public void onError(Throwable throwable) {
      // Closes the loading dialog and shows a generic network-error toast. The detail callback
      // also calls it with null when the body is null.
      DialogUtil.closeDialog(mLoadingDialog);
      Toast.makeText(this, "网络异常，请稍后重试！", Toast.LENGTH_SHORT).show();
   }

   @Override
   public List<String> getFace_ids() {
      return null;
   }

   @Override
   public String created_at() {
      return mCreated_at;
   }

   /**
    * Left empty: results from a new search are not shown on this screen.
    */
   @Override
   public void onSucess(SearchResultBean resultBean) {

   }

   @Override
   public void onSucess(SearchRecordDetailBean recordDetailBean) {

      DialogUtil.closeDialog(mLoadingDialog);

      // The label depends on mLevel when the detail arrives. If the user info has not come yet,
      // mLevel is still 0, and onSucess(UserBean) later swaps in the timestamp.
      if (mLevel == 0)
         mTvTime.setText("免费体验机会搜索结果仅包含部分模糊数据");
      else
         mTvTime.setText("" + mYear + "/" + mMonth + "/" + mDay + "    " + mHour + ":" + minute + ":"
            + second);

      if (recordDetailBean == null) {
         onError(null);
      } else {
         if (recordDetailBean.getCode() == 200) {
            // The summary is set only when the first item exists and has a similarity, and the
            // first item's value is shown as the highest. For example, three items with the first
            // at "95.1" give "搜索到3个结果最高相似度≈95.10%".
            if (recordDetailBean.getData() == null || recordDetailBean.getData().isEmpty()
               || recordDetailBean.getData().get(0) == null
               || TextUtils.isEmpty(recordDetailBean.getData().get(0).getSimilarity())) {
            } else {
               mTvSimilar.setText(
                  "搜索到" + recordDetailBean.getData().size() + "个结果最高相似度≈" + mDecimalFormat.format(
                     Double.parseDouble(recordDetailBean.getData().get(0).getSimilarity())) + "%");
            }
            // An empty list still replaces the old rows, while a null list leaves them as they
            // were.
            if (recordDetailBean.getData() != null) {
               recordlist.clear();
               recordlist.addAll(recordDetailBean.getData());
               mAdapter.notifyDataSetChanged();
            }
         } else {
            // A code other than 200 shows the server's error text, and the list is left unchanged.
            Toast.makeText(SearchRecordDetailActivity.this, recordDetailBean.getError(),
               Toast.LENGTH_SHORT).show();
         }
      }

   }

   @Override
   public String getToken() {
      // Reads the saved token from private preferences and returns an empty string when none is
      // stored.
      SharedPreferences sharedPreferences = getSharedPreferences(AppConstant.SP_FILE_NAME,
         Context.MODE_PRIVATE);
      return sharedPreferences.getString(AppConstant.SP_TOKEN, "");
   }

   @Override
   public void onSucess(UserBean userBean) {
      // A null response or a code other than 200 leaves mLevel and the views unchanged.
      if (userBean == null) {

      } else {

         if (userBean.getCode() == 200) {
            // Reads the level from the nested user info inside the response data.
            mLevel = userBean.getData().getUser_info().getLevel();       //用户等级
            if (mLevel == 0)
               mTvLeverUp.setVisibility(View.VISIBLE);
            else
               mTvLeverUp.setVisibility(View.GONE);
            //详情可能先到，已按等级0显示
            if (mLevel != 0 && "免费体验机会搜索结果仅包含部分模糊数据".equals(mTvTime.getText().toString()))
               mTvTime.setText("" + mYear + "/" + mMonth + "/" + mDay + "    " + mHour + ":" + minute + ":"
                  + second);
            // Rebinds the rows so blur, copy-button colour and click behaviour follow the new
            // level.
            mAdapter.notifyDataSetChanged();

         } else {

         }
      }
   }


}
