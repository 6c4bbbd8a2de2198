/*
 * Provides a TextureView that hands out a Surface for camera preview frames, with buffers sized to
 * a stored preview size that defaults to 640x480. getSurface first reuses a cached Surface, then
 * wraps the view's own SurfaceTexture, and otherwise falls back to a standalone SurfaceTexture
 * that needs no attached view. The listener callbacks keep mSurface and mSurfaceAvailable in step
 * with the view's texture lifecycle: availability creates the Surface and destruction runs
 * cleanup. setPreviewSize pushes the new size to whichever textures exist, so it can be called
 * before or after the view's texture appears.
 */
package com.dratanor.cordova;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

public class CameraPreviewView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = "CameraPreviewView";

    /**
     * Wraps either the view's SurfaceTexture or mIndependentTexture; it is handed out as valid
     * only while mSurfaceAvailable is also true.
     */
    private Surface mSurface;
    private boolean mSurfaceAvailable = false;
    private int mPreviewWidth = 640;
    private int mPreviewHeight = 480;
    /**
     * Created only by createIndependentSurface and released by cleanup or by a later fallback
     * call.
     */
    private SurfaceTexture mIndependentTexture; // 独立的SurfaceTexture

    public CameraPreviewView(Context context) {
        super(context);
        Log.d(TAG, "创建CameraPreviewView");
        setSurfaceTextureListener(this);
    }
    
    /**
     * 设置预览尺寸
     */
    public void setPreviewSize(int width, int height) {
        // Non-positive sizes leave the stored size unchanged. A valid size also reaches textures
        // created later, because createIndependentSurface and onSurfaceTextureAvailable read these
        // fields.
        if (width > 0 && height > 0) {
            mPreviewWidth = width;
            mPreviewHeight = height;
            Log.d(TAG, "设置预览尺寸: " + width + "x" + height);
            
            // 如果有独立的SurfaceTexture，更新其缓冲区大小
            if (mIndependentTexture != null) {
                try {
                    mIndependentTexture.setDefaultBufferSize(width, height);
                    Log.d(TAG, "更新SurfaceTexture缓冲区大小: " + width + "x" + height);
                } catch (Exception e) {
                    Log.w(TAG, "更新SurfaceTexture缓冲区大小失败", e);
                }
            }
            
            // 如果TextureView的SurfaceTexture存在，也更新它
            SurfaceTexture viewTexture = getSurfaceTexture();
            // getSurfaceTexture returns null until the view's texture exists, so only textures
            // that already exist are resized here.
            if (viewTexture != null) {
                try {
                    viewTexture.setDefaultBufferSize(width, height);
                    Log.d(TAG, "更新TextureView SurfaceTexture缓冲区大小: " + width + "x" + height);
                } catch (Exception e) {
                    Log.w(TAG, "更新TextureView SurfaceTexture缓冲区大小失败", e);
                }
            }
        } else {
            Log.w(TAG, "无效的预览尺寸: " + width + "x" + height);
        }
    }

    public Surface getSurface() {
        Log.d(TAG, "请求获取Surface，当前状态: mSurface=" + (mSurface != null) + ", mSurfaceAvailable=" + mSurfaceAvailable);
        
        // 如果已经有可用的Surface，直接返回
        if (mSurface != null && mSurfaceAvailable) {
            Log.d(TAG, "返回已有的Surface");
            return mSurface;
        }
        
        // 尝试从TextureView获取SurfaceTexture
        SurfaceTexture surfaceTexture = getSurfaceTexture();
        if (surfaceTexture != null) {
            // 清理旧的Surface
            if (mSurface != null) {
                try {
                    mSurface.release();
                } catch (Exception e) {
                    Log.w(TAG, "释放旧Surface失败", e);
                }
            }
            
            mSurface = new Surface(surfaceTexture);
            mSurfaceAvailable = true;
            Log.d(TAG, "从TextureView创建新的Surface");
            return mSurface;
        }
        
        // SurfaceTexture未准备好，尝试创建独立的Surface
        Log.d(TAG, "TextureView未准备好，尝试创建独立Surface (Android API " + Build.VERSION.SDK_INT + ")");
        
        // Returns null if the standalone Surface cannot be built.
        return createIndependentSurface();
    }
    
    /**
     * 检查是否有OpenGL上下文
     */
    private boolean hasGLContext() {
        try {
            // 尝试获取当前的EGL上下文
            return EGL14.eglGetCurrentContext() != EGL14.EGL_NO_CONTEXT;
        } catch (Exception e) {
            Log.w(TAG, "检查GL上下文失败", e);
            return false;
        }
    }
    
    /**
     * 创建独立的Surface
     */
    private Surface createIndependentSurface() {
        try {
            Log.d(TAG, "开始创建独立Surface...");
            
            // 1. 清理旧的资源
            if (mSurface != null) {
                try {
                    mSurface.release();
                } catch (Exception e) {
                    Log.w(TAG, "释放旧Surface失败", e);
                }
                mSurface = null;
            }
            
            if (mIndependentTexture != null) {
                try {
                    mIndependentTexture.release();
                } catch (Exception e) {
                    Log.w(TAG, "释放旧IndependentTexture失败", e);
                }
                mIndependentTexture = null;
            }
            
            // 2. 创建纹理ID，无GL上下文时使用0
            int textureId = 0;
            boolean hasGLContext = hasGLContext();
            
            // glGenTextures needs a current context, so it is called only in that case; otherwise
            // the texture name stays 0.
            if (hasGLContext) {
                try {
                    int[] textures = new int[1];
                    GLES20.glGenTextures(1, textures, 0);
                    textureId = textures[0];
                    Log.d(TAG, "成功创建GL纹理ID: " + textureId);
                } catch (Exception e) {
                    Log.w(TAG, "创建GL纹理失败，使用默认纹理ID 0", e);
                    textureId = 0;
                }
            } else {
                Log.d(TAG, "没有GL上下文，使用默认纹理ID 0");
                textureId = 0;
            }
            
            // 3. 创建独立的SurfaceTexture
            mIndependentTexture = new SurfaceTexture(textureId);
            
            // 4. 设置缓冲区大小
            mIndependentTexture.setDefaultBufferSize(mPreviewWidth, mPreviewHeight);
            Log.d(TAG, "设置SurfaceTexture缓冲区大小: " + mPreviewWidth + "x" + mPreviewHeight);
            
            // 5. 创建Surface
            mSurface = new Surface(mIndependentTexture);
            mSurfaceAvailable = true;
            
            Log.d(TAG, "✅ 成功创建独立Surface，纹理ID: " + textureId);
            return mSurface;
            
        } catch (Exception e) {
            Log.e(TAG, "❌ 创建独立Surface失败", e);
            
            // 清理失败的资源
            if (mSurface != null) {
                try {
                    mSurface.release();
                } catch (Exception ex) {
                    Log.w(TAG, "清理Surface失败", ex);
                }
                mSurface = null;
            }
            
            if (mIndependentTexture != null) {
                try {
                    mIndependentTexture.release();
                } catch (Exception ex) {
                    Log.w(TAG, "清理IndependentTexture失败", ex);
                }
                mIndependentTexture = null;
            }
            
            mSurfaceAvailable = false;
            return null;
        }
    }

    public boolean isSurfaceAvailable() {
        return mSurfaceAvailable && mSurface != null;
    }

    /**
     * Can run more than once, because each field is nulled after it is released.
     */
    public void cleanup() {
        Log.d(TAG, "清理CameraPreviewView资源");
        
        // 标记Surface为不可用
        mSurfaceAvailable = false;
        
        // 安全地释放Surface
        if (mSurface != null) {
            try {
                mSurface.release();
            } catch (Exception e) {
                Log.e(TAG, "释放Surface失败", e);
            }
            mSurface = null;
        }
        
        // 安全地释放独立的SurfaceTexture
        if (mIndependentTexture != null) {
            try {
                mIndependentTexture.release();
            } catch (Exception e) {
                Log.e(TAG, "释放IndependentTexture失败", e);
            }
            mIndependentTexture = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.d(TAG, "SurfaceTexture可用: " + width + "x" + height);
        Log.d(TAG, "当前设置的预览尺寸: " + mPreviewWidth + "x" + mPreviewHeight);
        
        // A Surface made earlier by createIndependentSurface is released here, but
        // mIndependentTexture stays until cleanup.
        if (mSurface != null) {
            mSurface.release();
        }
        
        // 使用设置的预览尺寸，而不是TextureView的尺寸
        try {
            // Follows the stored preview size, not the callback's width and height, so a 1080x1920
            // view still gets 640x480 buffers by default.
            surface.setDefaultBufferSize(mPreviewWidth, mPreviewHeight);
            Log.d(TAG, "SurfaceTexture缓冲区大小已设置为: " + mPreviewWidth + "x" + mPreviewHeight);
        } catch (Exception e) {
            Log.w(TAG, "设置SurfaceTexture缓冲区大小失败", e);
        }
        
        mSurface = new Surface(surface);
        mSurfaceAvailable = true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.d(TAG, "SurfaceTexture尺寸变化: " + width + "x" + height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d(TAG, "SurfaceTexture销毁");
        
        // 安全地清理资源
        try {
            cleanup();
        } catch (Exception e) {
            Log.e(TAG, "SurfaceTexture销毁时清理资源失败", e);
        }
        
        // 返回true表示允许系统释放SurfaceTexture
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
