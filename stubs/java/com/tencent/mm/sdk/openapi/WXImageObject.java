// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXImageObject, which the registry can't serve:
// an image media object. Like the SDK it copies the bitmap's bytes (PNG), since callers recycle the bitmap
// right after sendReq.
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXImageObject implements WXMediaMessage.IMediaObject {

    public byte[] imageData;

    public WXImageObject(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        imageData = stream.toByteArray();
    }
}
