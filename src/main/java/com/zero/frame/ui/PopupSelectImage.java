/*
 * Pop-up activity that lets the user take a photo, pick an image, or cancel. A photo or a picked
 * image is sent to a square crop whose output is written to one timestamped jpg file. A successful
 * crop wraps that file in a FileItem and returns it inside the launching intent. Any touch that no
 * button takes closes the activity.
 */
package com.zero.frame.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import cn.zero.android.common.crop.Crop;

import com.zero.frame.config.Constants;
import com.zero.frame.imageloader.FileManager;
import com.zero.frame.tool.SDCardTools;
import com.zero.frame.web.FileItem;

import java.io.File;
import java.io.IOException;

/**
 * 选择图片弹框的Activity
 * @title PopupSelectImage.java
 */
public class PopupSelectImage extends Activity {

  /**
   * A name is chosen once in onCreate from the current time. The same file receives the camera
   * photo and the crop output.
   */
  private File file;// 保存拍照的文件保存地址
  /** 用于文件夹的请求code */
  private static final int REQUEST_CODE_FOLDER = 1006;
  /** 用于相机的请求code */
  private static final int REQUEST_CODE_CAMERA = 1007;
  /**
   * The launching intent is reused as the result intent, so its extras go back to the caller
   * together with the new fileItem extra.
   */
  private Intent resultIntent;
  private Intent intent;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pop_selectimage);

    // 创建文件用来保存照片
    file = new File(FileManager.getCompressFilePath() + System.currentTimeMillis() + ".jpg");

    // 获取上次的intent,最终要回传回去
    resultIntent = getIntent();

    findViewById(R.id.pop_selectimage_btn_camera).setOnClickListener(new View.OnClickListener() {
      // The camera listener keeps its own intent field, separate from the activity's.
      private Intent intent;

      @Override
      public void onClick(View v) {

        // 判断sd卡是否存在
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
          // If the file is not there yet, the directory from getSaveFilePath is made and the empty
          // file is created. On an IOException a toast is shown and the camera is not opened.
          if (!file.exists()) {
            File f = new File(FileManager.getSaveFilePath());
            if (!f.exists()) {
              f.mkdirs();
            }
            try {
              file.createNewFile();
            } catch (IOException e) {
              e.printStackTrace();
              Toast.makeText(PopupSelectImage.this, "照片创建失败!", Toast.LENGTH_LONG).show();
              return;
            }
          }
          // EXTRA_OUTPUT makes the camera write the full photo into file, so onActivityResult
          // reads the file and not the returned data.
          intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
          // 指定照片保存路径（SD卡）
          intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
          // 开启照相功能
          startActivityForResult(intent, REQUEST_CODE_CAMERA);
        } else {
          Toast.makeText(PopupSelectImage.this, "sd" + "card无效或没有插入!", Toast.LENGTH_LONG).show();
        }
      }
    });
    findViewById(R.id.pop_selectimage_btn_folder).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        PopupSelectImage.this.startActivityForResult(intent, REQUEST_CODE_FOLDER);
      }
    });
    findViewById(R.id.pop_selectimage_btn_canle).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  /**
   * Touches that the buttons do not consume reach here and close the pop-up.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    finish();
    return false;

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Results that are not OK are ignored, except the crop's, whose error handleCrop shows.
    if (resultCode == RESULT_OK || requestCode == Crop.REQUEST_CROP) {
      switch (requestCode) {
      case REQUEST_CODE_FOLDER:
        // 如果是文件夹的话直接对照片截取
        Uri uri = data.getData();
        beginCrop(uri);
        break;
      case REQUEST_CODE_CAMERA:
        // The camera branch only crops if the photo file exists.
        if (file != null && file.exists()) {
          // 如果是拍照的话,先检查sd卡时候可用
          if (!SDCardTools.isAvailable()) {
            Toast.makeText(this, "未找到存储卡,无法存储照片", Toast.LENGTH_LONG).show();
            return;
          }
          // 对拍照的选静进行裁切
          beginCrop(Uri.fromFile(file));
        }
        break;
      // 裁切请求的code
      case Crop.REQUEST_CROP:
        handleCrop(resultCode, data);
        break;
      default:
        break;
      }
    }
  }

  /** 开始裁切 */
  private void beginCrop(Uri source) {
    // The crop writes into the same file it may be reading from, so for a camera photo the crop
    // replaces the original.
    Uri outputUri = Uri.fromFile(file);
    new Crop(source).output(outputUri).asSquare().start(PopupSelectImage.this);
  }

  /** 对结果进行处理 */
  private void handleCrop(int resultCode, Intent result) {
    // Only RESULT_OK returns the file, with result code Constants.SELECT_IMAGE rather than
    // RESULT_OK. Result code 404 shows the crop error in a toast. Any other code, such as a
    // cancelled crop, does nothing and leaves the pop-up open.
    if (resultCode == RESULT_OK) {
      FileItem fileItem = new FileItem(file);
      resultIntent.putExtra("fileItem", fileItem);
      setResult(Constants.SELECT_IMAGE, resultIntent);
      finish();
    } else if (resultCode == 404) {
      // 裁切出错
      Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
    }
  }

}
