/*
 * Draws the pendulum bitmap on a narrow textured quad, placed by the MVP matrix the renderer
 * passes to Draw. Building a Sprite compiles and links its shader program and uploads the bitmap
 * as a texture, so it has to happen on the GL thread with a current context. Draw then binds that
 * program, texture and both vertex buffers for each frame.
 */
package com.ixdenia.timetrainer.Displays

import android.content.Context
import android.graphics.BitmapFactory
import android.opengl.GLES20
import android.opengl.GLUtils
import com.ixdenia.timetrainer.R
import java.nio.FloatBuffer

/**
 * The pendulum image as a textured quad, drawn with GLES20 through the renderer's MVP matrix.
 */
class Sprite(context: Context) {

    private val vertexShaderCode =
            "uniform mat4 uMVPMatrix;" +
            "attribute vec4 vPosition;" +
            "attribute vec2 aTexCoord;" +
            "varying vec2 vTexCoord;" +
            "void main() { gl_Position = uMVPMatrix * vPosition; vTexCoord = aTexCoord; }"

    private val fragmentShaderCode =
            "precision mediump float;" +
            "uniform sampler2D uTexture;" +
            "varying vec2 vTexCoord;" +
            "void main() { gl_FragColor = texture2D(uTexture, vTexCoord); }"

    /**
     * A quad 0.2 wide and 1 tall, centred on the origin, as a four-vertex triangle strip:
     * top-left, bottom-left, top-right, bottom-right.
     */
    private val spriteCoords = floatArrayOf(
            -0.1f, 0.5f, 0.0f,
            -0.1f, -0.5f, 0.0f,
            0.1f, 0.5f, 0.0f,
            0.1f, -0.5f, 0.0f)

    /**
     * Same corner order as spriteCoords; t = 0 is the bitmap's first row, so the image stands
     * upright on the quad.
     */
    private val textureCoords = floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f)

    private val vertexBuffer: FloatBuffer = Square.floatBuffer(spriteCoords)
    private val textureBuffer: FloatBuffer = Square.floatBuffer(textureCoords)

    /**
     * Initializers run in declaration order, so the shader strings are already set when the
     * program is built here.
     */
    private val program: Int = GLES20.glCreateProgram().also {
        GLES20.glAttachShader(it, Square.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode))
        GLES20.glAttachShader(it, Square.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode))
        GLES20.glLinkProgram(it)
    }

    private val texture: Int = IntArray(1).also { ids ->
        GLES20.glGenTextures(1, ids, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0])
        // Linear filtering without mipmaps; the default minification filter expects mipmaps, which
        // are never generated here.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.jtr_wahadlo)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        // The bitmap can be freed once texImage2D has copied it into GL.
        bitmap.recycle()
    }[0]

    fun Draw(mvpMatrix: FloatArray) {
        GLES20.glUseProgram(program)
        val positionHandle = GLES20.glGetAttribLocation(program, "vPosition")
        val texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord")
        GLES20.glEnableVertexAttribArray(positionHandle)
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer)
        GLES20.glEnableVertexAttribArray(texCoordHandle)
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, textureBuffer)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        // Sampler unit 0 matches the GL_TEXTURE0 activated above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvpMatrix, 0)
        // 12 coordinates / 3 = 4 vertices, drawn as two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, spriteCoords.size / 3)
        // Disabling the arrays keeps them from carrying over into the next object drawn.
        GLES20.glDisableVertexAttribArray(positionHandle)
        GLES20.glDisableVertexAttribArray(texCoordHandle)
    }
}
