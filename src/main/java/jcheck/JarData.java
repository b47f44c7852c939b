/*
 * Extracts the class files from the JAR bytes held by this object and wraps each one as a
 * ClassData. parse() walks the JAR entries and keeps non-directory entries ending in .class in any
 * letter case. It reads each entry's bytes and derives a dotted package name and a class name
 * without the suffix. getClassDatas() returns the results in JAR order. parse() must run before
 * getClassDatas(), and each run replaces the previous list.
 */
package jcheck;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

/***
 * JARファイルのデータを持つクラス。
 *
 */
public class JarData extends SomeData
{
    /**
     * ClassData objects collected by parse(); null until parse() first runs.
     */
    private Vector element;

    /***
     * 文字列の最後の「.class」を除く。<BR>
     * 引数文字列に「.class」が含まれない場合はそのまま文字列を返す。
     * @param key 処理対象文字列
     */
    static String cutClass (String key)
    {
        if ((key == null) || (key.length() == 0))
        {
            return key;
        }
        // The search ignores case and uses the last occurrence, so Main.CLASS becomes Main, and
        // everything from that occurrence onward is dropped.
        int pos = key.toLowerCase().lastIndexOf(".class");
        if (pos == -1)
        {
            return key;
        }
        return key.substring(0, pos);
    }


    /***
     * JARファイル内のクラスファイルのデータを読み出し、<BR>
     * クラスデータとしてこのJARデータに追加するメソッド。<BR>
     *
     * @exception IOException 解析に失敗した場合。
     */
    public void parse ()
    throws IOException
    {
        this.element = new Vector();

        String tmpName        = null;   // JAR中のクラスファイルのファイル名

        // JARファイルの展開。
        Log.debug("jarData parse start-------");
        byte [] jarBytes = null;
        jarBytes = this.getBytes();
        ByteArrayInputStream byteIs =
                new ByteArrayInputStream(jarBytes);
        // The stream is created outside the try, so a failure here propagates without the wrapping
        // applied below.
        JarInputStream jarInStream = new JarInputStream(byteIs);

        try
        {
            ZipEntry entry = null;
            ByteArrayOutputStream bos = null;
            while ((entry = jarInStream.getNextJarEntry()) != null)
            {
                tmpName      = entry.getName(); // ここにはパスが( / )区切りで付いている。
                if (! entry.isDirectory()       // ディレクトリじゃなくて
                       && tmpName.toLowerCase().
                       endsWith (".class")     // .classファイルのみ
                )
                {
                    Log.debug("in jar file:="+tmpName);
                    byte[] bytes = null;
                    bos = new ByteArrayOutputStream();
                    int b;
                    // read() returns data for the current entry only and -1 at its end, so this
                    // loop copies exactly one class file.
                    while ((b = jarInStream.read()) != -1)
                    {
                        bos.write(b);
                    }
                    bytes = bos.toByteArray();
                    bos.flush();
                    bos.close();
                    bos  = null;

                    // クラス読み込み
                    String pkname;
                    // Example: com/x/Main.class gives package com.x and class Main; a top-level
                    // Main.class gives an empty package.
                    int ind = tmpName.lastIndexOf("/");
                    if (ind == -1)
                    {
                        pkname = "";
                    }
                    else
                    {
                        pkname = tmpName.substring(0, ind);
                    }
                    String cname = tmpName.substring(ind + 1);

                    ClassData classData = new ClassData();
                    classData.setData(bytes);
                    classData.setPackageName(pkname.replace('/', '.'));
                    classData.setClassName(JarData.cutClass(cname));
                    this.element.add(classData);
                }
            }
        }
        catch (Exception e)
        {
            Log.info(e);
            // Any failure, including a corrupt archive, is logged and then reported as an
            // IOException with a fixed message.
            throw new IOException("JARファイル解析中にエラーが発生しました。");
        }
        finally
        {
            try
            {
                jarInStream.close();
            }
            catch (Exception e)
            {
                // ignore.
            }
        }
    }

    public ClassData[] getClassDatas()
    {
        // A zero-length typed array makes toArray return a ClassData[] of the right size.
        ClassData[] dat = new ClassData[0];
        return (ClassData[]) this.element.toArray(dat);
    }

}
