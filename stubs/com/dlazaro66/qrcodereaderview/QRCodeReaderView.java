/*
 * Stand-in for the QRCodeReaderView library's 1.x view, which no registry serves (its served 2.0.x
 * versions lack the members that ScanQRActivity calls). Written here from those calls only: a
 * SurfaceView that shows the camera's preview and decodes each preview frame with zxing's
 * QRCodeReader.
 */
package com.dlazaro66.qrcodereaderview;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

public class QRCodeReaderView extends SurfaceView implements Camera.PreviewCallback {

    public interface OnQRCodeReadListener {
        void onQRCodeRead(String text, PointF[] points);

        void cameraNotFound();

        void QRCodeNotFoundOnCamImage();
    }

    private final QRCodeReader reader = new QRCodeReader();
    private OnQRCodeReadListener listener;
    private Camera camera;

    public QRCodeReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
        this.listener = listener;
    }

    /**
     * The view drives its camera itself.
     */
    public QRCodeReaderView getCameraManager() {
        return this;
    }

    public void startPreview() {
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            listener.cameraNotFound();
            return;
        }
        try {
            camera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            listener.cameraNotFound();
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    public void stopPreview() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            ResultPoint[] resultPoints = result.getResultPoints();
            // The points stay in preview-frame pixels, whereas the library maps them to view
            // coordinates first. Here every ReaderException counts as no code found, and a missing
            // listener throws; the library skips a null listener.
            PointF[] points = new PointF[resultPoints.length];
            for (int i = 0; i < resultPoints.length; i++) {
                points[i] = new PointF(resultPoints[i].getX(), resultPoints[i].getY());
            }
            listener.onQRCodeRead(result.getText(), points);
        } catch (ReaderException e) {
            listener.QRCodeNotFoundOnCamImage();
        } finally {
            reader.reset();
        }
    }
}
