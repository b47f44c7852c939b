/*
 * Checks a parsed JAD description in two stages. check() first validates the JAD file name and the
 * JAR URL through checkJAD; if that fails it stops with ERROR_JAD and one message. Otherwise it
 * compares the JAD, JAR, record store and total sizes against limits that the setters can change.
 * Each size check ORs its own bit into the shared errCode, so one run can report several overruns,
 * and check() appends one line per overrun to errMsg. getErrorCode, getErrorMessage and
 * getWarningNumber read the state that check() leaves behind.
 */
package jcheck;

import java.io.IOException;

/***
 * JADファイルに対してルールチェックを行うクラス。
 *
 *
 */
public class JadFileChecker extends SomeChecker
{
    /** jar ファイルのサイズ（最大値）の既定値。 */
    public static final int MAXSIZE_JAR = 80 * 1024;
    /** jad ファイルのサイズ（最大値）の既定値。 */
    public static final int MAXSIZE_JAD = 3 * 1024;
    /** rms のサイズ（最大値）の既定値。 */
    public static final int MAXSIZE_RMS = 50 * 1024;
    /** 合計サイズ（最大値）の既定値。 */
    public static final int MAXSIZE_TOT = 100 * 1024;

    /** 警告コード：問題なし。 */
    public static final int NOT_ERROR = 0;
    /** 警告コード：JADファイルのサイズ */
    public static final int ERROR_JAD_SIZE = 1024;
    /** 警告コード：JARファイルのサイズ */
    public static final int ERROR_JAR_SIZE = 1024 * 2;
    /** 警告コード：全レコードストアのサイズ */
    public static final int ERROR_RMS_SIZE = 1024 * 4;
    /** 警告コード：合計サイズ */
    public static final int ERROR_TOT_SIZE = 1024 * 8;
    /** エラーコード : JADファイルの内容に不正な記述を検出。 */
    public static final int ERROR_JAD = 10;

    /** エラーメッセージ。 */
    private StringBuffer errMsg = null;
    /** エラーコード。 */
    private int errCode = 0;
    /** 解析対象のJADデータ。 */
    private JadData jadData = null;
    /** チェックを行うか否か。 */
    private boolean isCheck = true;

    /** jar ファイルのサイズ（最大値）。 */
    private int jarmax = MAXSIZE_JAR; // 80K

    /** jad ファイルのサイズ（最大値）。 */
    private int jadmax = MAXSIZE_JAD; // 3K

    /** rms ファイルのサイズ (最大値）。 */
    private int rmsmax = MAXSIZE_RMS; // 50K

    /** 合計サイズ（最大値）。 */
    private int totalmax = MAXSIZE_TOT; // 100K

    private static final String JMSG = "JADファイルに問題を発見しました。" +
                                       "JARのURL";
    /**
     * Allowed characters for the file-name part of the JAR URL. Lowercase letters are absent
     * because the text is uppercased before the test, and hyphens and other URL punctuation are
     * rejected here.
     */
    private static final String FILE_NAME_CHARS =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_.";
    /**
     * Characters accepted in the whole uppercased JAR URL and in the JAD file name; anything else,
     * such as a space or '@', fails the check.
     */
    private static final String URL_CHARS =
            "~-.#%/:?&=+_ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /***
     * JADサイズの判定。
     *
     * @param size サイズ
     * @return エラーコード
     */
    private int checkJadSize(int size)
    {
        // A negative limit switches this check off and leaves errCode untouched; the other three
        // size checks follow the same pattern.
        if (this.jadmax < 0)
        {
            return this.errCode;
        }
        // Sets the ERROR_JAD_SIZE bit on top of any bits already present, so earlier results
        // survive. A size equal to the limit passes, e.g. 3072 bytes against the default 3 * 1024.
        this.errCode = (size <= this.jadmax) ? this.errCode : ERROR_JAD_SIZE | this.errCode;
        return this.errCode;
    }

    /***
     * JARサイズの判定。
     *
     * @param size サイズ
     * @return エラーコード
     */
    private int checkJarSize(int size)
    {
        if (this.jarmax < 0)
        {
            return this.errCode;
        }
        this.errCode = (size <= this.jarmax) ? this.errCode : ERROR_JAR_SIZE | this.errCode;
        return this.errCode;
    }

    /***
     * レコードストアサイズの判定。
     *
     * @param size サイズ
     * @return エラーコード
     */
    private int checkRmsSize(int size)
    {
        if (this.rmsmax < 0)
        {
            return this.errCode;
        }
        this.errCode = (size <= this.rmsmax) ? this.errCode : ERROR_RMS_SIZE | this.errCode;
        return this.errCode;
    }

    /***
     * 合計サイズの判定。
     *
     * @param size サイズ
     * @return エラーコード
     */
    private int checkTotSize(int size)
    {
        if (this.totalmax < 0)
        {
            return this.errCode;
        }
        // The total check keeps the same bit pattern; check() decides whether the JAD size is part
        // of the size passed in.
        this.errCode = (size <= this.totalmax) ? this.errCode : ERROR_TOT_SIZE | this.errCode;
        return this.errCode;
    }

    /***
     * 引数文字列の全文字が、特定文字集合内に収まっているかを判定する。
     * @param str 文字列
     * @param chars 特定文字集合
     * @return true:全文字が文字集合内に収まっている
     * */
    private static boolean allCharsIn (String str, String chars)
    {
        // Leading and trailing whitespace is ignored, and an empty or all-blank string passes
        // because the loop never runs.
        str = str.trim();
        for (int i = 0; i < str.length(); i ++)
        {
            if (chars.indexOf(str.charAt(i)) == -1)
            {
                return false;
            }
        }
        return true;
    }


    /***
     * JADファイル名とJARのURLを検査する。
     * @param jadData JADデータ
     * @return 問題があればエラーメッセージ、なければnull
     */
    private String checkJAD (JadData jadData)
    throws IOException
    {
        // The JAD file name is uppercased and held to URL_CHARS, not to FILE_NAME_CHARS.
        if (! allCharsIn(jadData.jadFile.getName().toUpperCase(),
                         URL_CHARS))
        {
            return "JADファイル名に不正な文字があります。";
        }

        // Uppercasing lets both character sets list only capital letters.
        String jar = jadData.getJarURL();
        jar = jar.toUpperCase();
        jar = jar.trim();

        int pos = 0;
        int cnt = 0;

        int colonPos = -1;
        while (pos < jar.length())
        {
            colonPos = jar.indexOf(':', pos);
            if (colonPos == -1)
            {
                break;
            }
            cnt ++;

            if (colonPos >= 7 ||
                ((0 == jar.indexOf("HTTP://")) ||
                 (0 == jar.indexOf("HTTPS://"))))
                ;
            else
            {
                return "JADファイルに問題を発見しました。JARのURLの"
                    + "プロトコル名に間違いがあります。";
            }

            // Resuming just after the colon found guarantees progress, so the loop ends.
            pos = colonPos + 1;
        }
        // More than two colons, e.g. a scheme, a port and one more, is rejected even when every
        // colon passed the test above.
        if (cnt > 2)
        {
            return "JADファイルに問題を発見しました。JARのURL内の"
                + "文字「:」の周辺に間違いがあります。";
        }

        if (! allCharsIn(jar, URL_CHARS))
        {
            return "JADファイルに問題を発見しました。JARのURLに"
                + "不正な文字があります。";
        }

        String jarName = jar;
        int sl = jar.lastIndexOf('/');
        if (sl != -1)
        {
            jarName = jar.substring(sl + 1);
        }
        if (! allCharsIn(jarName, FILE_NAME_CHARS))
        {
            return "JADファイルに問題を発見しました。JARのURLの"
                + "ファイル名に不正な文字があります。";
        }

        // null means every name and URL test passed.
        return null;
    }

    /**
     * このクラスのコンストラクタ。<BR>
     * <BR>
     * JADファイルデータオブジェクトを受け取ります。<BR>
     * @param jadData JADファイルデータオブジェクト
     */
    public JadFileChecker(JadData jadData)
    {
        this.jadData = jadData;
    }

    /**
     * 判定処理。<BR>
     * <BR>
     * @exception IOException 判定処理時にエラーを検出した場合
     */
    public void check()
    throws IOException
    {
        // The JAD is parsed before any check, so the URL and sizes read below come from this
        // parse.
        this.jadData.parse();

        // 初期化処理
        this.errCode = NOT_ERROR;
        // Resetting here lets check() run again without carrying over earlier bits or text.
        this.errMsg = new StringBuffer();

        String jadErrMsg = checkJAD(this.jadData);
        if (jadErrMsg != null)
        {
            // ERROR_JAD is assigned, not ORed, and shares no bit with the size codes, so
            // getWarningNumber returns 0 in this case.
            this.errCode = JadFileChecker.ERROR_JAD;
            this.errMsg.append(jadErrMsg);
            return; // この後の処理はできない。
        }

        // With isCheck false the size checks are skipped and errCode stays NOT_ERROR.
        if (!this.isCheck)
        {
            Log.info("-jadcheckオプションが指定されたため、JADファイルのサイズチェックは行いません。");
            return;
        }

        int jadSize = 0;
        int jarSize = 0;
        int rmsSize = 0;

        // JADサイズ
        jadSize = this.jadData.getBytes().length;

        // JARサイズ
        jarSize = this.jadData.getJarSize();

        // レコードストアサイズ
        rmsSize = this.jadData.getRecordStoreSize();

        // サイズチェック（jad）
        int code = this.checkJadSize(jadSize);
        // The limit is shown in whole kilobytes by integer division, so a limit of 1500 bytes is
        // printed as 1.
        if ((code & ERROR_JAD_SIZE) != NOT_ERROR)
        {
            this.errMsg.append("Jadファイルサイズが "
                    + this.jadmax / 1024 + "Kbyte を超えています。"
                    + "\n");
        }

        // サイズチェック（jar）
        code = this.checkJarSize(jarSize);
        if ((code & ERROR_JAR_SIZE) != NOT_ERROR)
        {
            this.errMsg.append("Jarファイルサイズが "
                    + this.jarmax / 1024 + "Kbyte を超えています。"
                    + "\n");
        }

        // サイズチェック（record store）
        code = this.checkRmsSize(rmsSize);
        if ((code & ERROR_RMS_SIZE) != NOT_ERROR)
        {
            this.errMsg.append("RecordStoreサイズが "
                    + this.rmsmax / 1024 + "Kbyte を超えています。"
                    + "\n");
        }

        // サイズチェック（合計）
        int tot = jarSize + rmsSize;
        // isTotNJ is false by default, so the JAD size is added too. E.g. jar 70K plus rms 31K
        // already exceeds the 100K default, although each part is within its own limit.
        if (!this.isTotNJ)
        {
            tot += jadSize;
        }
        code = this.checkTotSize(tot);
        if ((code & ERROR_TOT_SIZE) != NOT_ERROR)
        {
            this.errMsg.append("トータルサイズが "
                    + this.totalmax / 1024 + "KByte を超えています。"
                    + "\n");
        }

    }

    /**
     * エラーコード取得処理。<BR>
     * <BR>
     * 以下のコードの組み合わせの、ビット論理演算の結果を返します。<BR>
     * <BR>
     * <TABLE>
     *   <TR>
     *     <TD></TD>
     *     <TD>NOT_ERROR</TD>
     *     <TD>エラーなし</TD>
     *   </TR>
     *   <TR>
     *     <TD></TD>
     *     <TD>ERROR_JAD_SIZE</TD>
     *     <TD>JADファイルのサイズ</TD>
     *   </TR>
     *   <TR>
     *     <TD></TD>
     *     <TD>ERROR_JAR_SIZE</TD>
     *     <TD>JARファイルのサイズ</TD>
     *   </TR>
     *   <TR>
     *     <TD></TD>
     *     <TD>ERROR_RMS_SIZE</TD>
     *     <TD>全レコードストアのサイズ</TD>
     *   </TR>
     *   <TR>
     *     <TD></TD>
     *     <TD>ERROR_TOT_SIZE</TD>
     *     <TD>合計サイズ</TD>
     *   </TR>
     * </TABLE>
     *
     * @return int エラーコード戻り値
     */
    public int getErrorCode()
    {
        return this.errCode;
    }



    /**
     * エラーメッセージ取得処理。<BR>
     * <BR>
     * <BR>
     * @return String エラーメッセージ
     */
    public String getErrorMessage()
    {
        // errMsg is created only by check(), so check() must run before this is called.
        return this.errMsg.toString();
    }

    /**
     * 警告数取得処理。<BR>
     * @return 警告数
     */
    public int getWarningNumber()
    {
        // Counts only the four size bits, so the result ranges from 0 to 4; NOT_ERROR and
        // ERROR_JAD both give 0.
        int wn = 0;
        if ((this.errCode & ERROR_JAD_SIZE) != NOT_ERROR)
        {
            wn ++;
        }
        if ((this.errCode & ERROR_JAR_SIZE) != NOT_ERROR)
        {
            wn ++;
        }
        if ((this.errCode & ERROR_RMS_SIZE) != NOT_ERROR)
        {
            wn ++;
        }
        if ((this.errCode & ERROR_TOT_SIZE) != NOT_ERROR)
        {
            wn ++;
        }

        return wn;
    }


    /**
     * JADファイルの最大サイズを設定します。<BR>
     * <BR>
     * <BR>
     * @param jadmax JADファイルの最大サイズ
     */
    public void setJadMaxSize(int jadmax)
    {
        // A negative value disables the JAD size check; the other size setters work the same way
        // for their checks.
        this.jadmax = jadmax;
    }

    /**
     * JARファイルの最大サイズを設定します。<BR>
     * <BR>
     * <BR>
     * @param jarmax JARファイルの最大サイズ
     */
    public void setJarMaxSize(int jarmax)
    {
        this.jarmax = jarmax;
    }

    /**
     * レコードストアの最大サイズを設定します。<BR>
     * <BR>
     * <BR>
     * @param rmsmax レコードストアの最大サイズ
     */
    public void setRmsMaxSize(int rmsmax)
    {
        this.rmsmax = rmsmax;
    }

    /**
     * 全体の最大サイズを設定します。<BR>
     * <BR>
     * <BR>
     * @param totalmax 全体の最大サイズ
     */
    public void setTotalMaxSize(int totalmax)
    {
        this.totalmax = totalmax;
    }

    /**
     * Package-private flag, false unless setTotalMaxMode sets it; when true, the total excludes
     * the JAD size.
     */
    boolean isTotNJ;
    /**
     * 全体の最大サイズカウントモード。
     * @param totMode trueのときJADサイズを合計に含めない。falseのときJADサイズも合計に含める。
     */
    public void setTotalMaxMode(boolean totMode)
    {
        this.isTotNJ = totMode;
    }
}
