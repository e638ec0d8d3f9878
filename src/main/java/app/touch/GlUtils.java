/*
 * Wraps common OpenGL ES 2.0 steps: looking up shader variable locations, uploading a bitmap as a
 * 2D texture, and building a shader program. Program creation runs from createProgramFromAssets
 * through readAssetText for both sources, then linkProgram, which compiles each stage with
 * compileShader before linking. Failures on the program path are logged and reported as 0, while a
 * missing attribute or uniform name throws. Every method issues GL calls, so a GL context must be
 * current on the calling thread.
 */
package app.touch;

import static android.opengl.GLES20.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

final public class GlUtils
{
    /**
     * GL reports -1 for a name that is not an active attribute of the linked program; that case
     * becomes an exception here, so callers never receive -1 as a location.
     */
    public static int attribLocation(int prog, String name)
    {
        int location = glGetAttribLocation(prog, name);
        if(location == -1)
        {
            throw new RuntimeException("Could not get attrib location for " + name);
        }
        return location;
    }
    public static int uniformLocation(int handle, String name)
    {
        int location = glGetUniformLocation(handle, name);
        if(location == -1)
        {
            throw new RuntimeException("Could not get uniform var location for " + name);
        }
        return location;
    }
    /**
     * Passing t <= 0 creates a new texture name; a positive t reuses that texture and replaces its
     * contents. The texture is still bound to GL_TEXTURE_2D on return.
     */
    public static int loadTexture(Bitmap i, int t)
    {
        int[] textures = new int[1];
        if(t <= 0)
        {
            // Allocate a texture name.
            glGenTextures(1, textures, 0);
            t = textures[0];
        }
        // Bind the texture name.
        glBindTexture(GL_TEXTURE_2D, t);
        // Set up filter and wrap modes for this texture object.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        // A minification filter that needs no mipmaps makes the texture complete with only level 0
        // uploaded.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        // Load the bitmap into the bound texture.
        GLUtils.texImage2D(GL_TEXTURE_2D, 0, i, 0);
        
        // Clears the pending GL error flag so a later glGetError check does not report an error
        // raised during this upload.
        glGetError(); // Get error and disregard it
        return t;
    }
    /**
     * Returns 0 only if the shader object can't be created; a compile failure is logged, but the
     * handle is still returned, and the failure then shows up as a link failure in linkProgram.
     */
    public static int compileShader(int type, String code)
    {
        int shader = glCreateShader(type);
        if(shader == 0)
        {
            return 0;
        }
        glShaderSource(shader, code);
        glCompileShader(shader);
        int[] status = new int[] {0};
        glGetShaderiv(shader, GL_COMPILE_STATUS, status, 0);
        if(status[0] == 0)
        {
            Log.e("OpenGLUtils", "Could not compile shader " + glGetShaderInfoLog(shader));
        }
        return shader;
    }
    public static int createProgramFromAssets(Context con, String vert_path, String frag_path)
    {
        try
        {
            String vert_source = readAssetText(con, vert_path);
            String frag_source = readAssetText(con, frag_path);
            return linkProgram(vert_source, frag_source);
        }
        catch(IOException e)
        {
            Log.e("OpenGLUtils", "Error loading shader source file!", e);
            return 0;
        }
    }
    public static int linkProgram(String vert_source, String frag_source)
    {
        int prog;
        int vsh;
        int fsh;
        vsh = compileShader(GL_VERTEX_SHADER, vert_source);
        fsh = compileShader(GL_FRAGMENT_SHADER, frag_source);
        if(vsh == 0 || fsh == 0)
            return 0;
        prog = glCreateProgram();
        glAttachShader(prog, vsh);
        glAttachShader(prog, fsh);
        glLinkProgram(prog);
        int[] status = new int[] {0};
        glGetProgramiv(prog, GL_LINK_STATUS, status, 0);
        if(status[0] == 0)
        {
            Log.e("OpenGLUtils", "Could not link program " + glGetProgramInfoLog(prog));
            return 0;
        }
        // Shaders stay attached on dual-core Tegra devices
        boolean is_tegra2 = glGetString(GL_RENDERER).contains("Tegra") && Runtime.getRuntime().availableProcessors() == 2;
        if(!is_tegra2)
        {
            glDetachShader(prog, vsh);
            glDetachShader(prog, fsh);
        }
        // While shaders are still attached, GL only flags them for deletion and frees them when
        // the program itself is deleted.
        glDeleteShader(vsh);
        glDeleteShader(fsh);
        return prog;
    }
    /**
     * A newline is appended after each line read, so CRLF endings become LF and any non-empty
     * asset ends in a newline; an empty asset gives an empty string.
     */
    public static String readAssetText(Context con, String path) throws IOException
    {
        BufferedReader r = null;
        try
        {
            r = new BufferedReader(new InputStreamReader(con.getResources().getAssets().open(path), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String ln;
            while((ln = r.readLine()) != null)
                sb.append(ln).append("\n");
            return sb.toString();
        }
        finally
        {
            try
            {
                r.close();
            }
            catch(Exception e)
            {}
        }
    }
}
