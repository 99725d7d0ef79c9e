/*
 * Draws a fixed grey square straight in clip space, with no matrix. Its companion holds two
 * helpers that Sprite also uses: compiling a shader and wrapping a float array in a buffer GL can
 * read. Like Sprite, it creates its GL program while it is constructed, so it needs a current GL
 * context.
 */
package com.ixdenia.timetrainer.Displays

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * A flat grey square drawn with GLES20 in clip coordinates, for DisplayPendulum's GL renderer.
 */
class Square {

    private val vertexShaderCode =
            "attribute vec4 vPosition;" +
            "void main() { gl_Position = vPosition; }"

    private val fragmentShaderCode =
            "precision mediump float;" +
            "uniform vec4 vColor;" +
            "void main() { gl_FragColor = vColor; }"

    /**
     * Clip coordinates from -0.5 to 0.5 cover the middle half of the viewport on each axis.
     */
    private val squareCoords = floatArrayOf(
            -0.5f, 0.5f, 0.0f,
            -0.5f, -0.5f, 0.0f,
            0.5f, 0.5f, 0.0f,
            0.5f, -0.5f, 0.0f)

    private val color = floatArrayOf(0.35f, 0.35f, 0.35f, 1.0f)

    private val vertexBuffer: FloatBuffer = floatBuffer(squareCoords)

    private val program: Int = GLES20.glCreateProgram().also {
        GLES20.glAttachShader(it, loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode))
        GLES20.glAttachShader(it, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode))
        GLES20.glLinkProgram(it)
    }

    fun draw() {
        GLES20.glUseProgram(program)
        val positionHandle = GLES20.glGetAttribLocation(program, "vPosition")
        GLES20.glEnableVertexAttribArray(positionHandle)
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer)
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "vColor"), 1, color, 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, squareCoords.size / 3)
        GLES20.glDisableVertexAttribArray(positionHandle)
    }

    companion object {
        fun loadShader(type: Int, shaderCode: String): Int {
            // Creates, sources and compiles the shader, then returns its id for glAttachShader.
            return GLES20.glCreateShader(type).also { shader ->
                GLES20.glShaderSource(shader, shaderCode)
                GLES20.glCompileShader(shader)
            }
        }

        /**
         * Direct, native-order storage with 4 bytes per float, the layout GL reads; position(0)
         * rewinds after put so reading starts at the first value.
         */
        fun floatBuffer(values: FloatArray): FloatBuffer =
                ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder())
                        .asFloatBuffer().apply { put(values); position(0) }
    }
}
