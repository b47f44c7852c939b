/*
 * Checks a JAD/JAR application package and returns a numeric result code. check runs init,
 * makeData and go in that order: init validates options and file paths, makeData loads the JAD,
 * JAR and definition files and fixes the size limits and output streams, and go runs the JAD
 * check, the JAR check, an optional security check and library comparison. It then rewrites JAD
 * headers and writes the reports. Instance fields carry state between these stages, so each
 * JarChecker serves one run. start and main both funnel into main2, which folds warnings into the
 * final code.
 */
package jmain;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Vector;

import jcheck.ArgvManager;
import jcheck.ClassData;
import jcheck.ClassFileParser;
import jcheck.ClassFileParserMaker;
import jcheck.CombinationData;
import jcheck.JadData;
import jcheck.JadFileChecker;
import jcheck.JarData;
import jcheck.JarFileChecker;
import jcheck.Log;
import jcheck.SignatureData;
import jcheck.SomeData;
import jcheck.TempFileMaker;

/**
 * Holds all state for one run; fields filled by init and makeData are read by go, so go must not
 * be called before both have completed.
 */
public class JarChecker {
    /**
     * Size limits kept as strings and turned into bytes by checkMaxSize, e.g. "3KB" becomes 3 *
     * 1024 = 3072 and "50KB" becomes 51200.
     */
    private static final String C_F_JAD = "3KB";
    private static final String C_F_JAR = "50KB";
    private static final String C_F_RMS = "50KB";
    private static final String C_F_TOT = "50KB";

    private static final String C_G_JAD = "4KB";
    private static final String C_G_JAR = "80KB";
    private static final String C_G_RMS = "50KB";
    private static final String C_G_TOT = "100KB";

    private static final String C_H_JAD = "4KB";
    private static final String C_H_JAR = "200KB";
    private static final String C_H_RMS = "200KB";
    private static final String C_H_TOT = "256KB";

    private static final String R_F_JAR = "20KB";
    private static final String R_F_TOT = "20KB";

    private static final String R_G_JAR = "35KB";
    private static final String R_G_TOT = "38KB";

    /**
     * Result codes returned from check, go and main2; ERRC_SYSTEM is the fallback whenever an
     * exception escapes.
     */
    private static final int ERRC_SYSTEM = -1; /* システムエラー */
    private static final int ERRC_NONE = 0; /* エラーなし */
    private static final int ERRC_S_LIB = 2; /* 標準ライブラリエラー */
    private static final int ERRC_JAD_IC = 10; /* JADファイル不整合 */
    private static final int ERRC_JAD_NO = 98; /* JADファイルなし */
    private static final int ERRC_JAR_NO = 99; /* JARファイルなし */

    /**
     * main2 returns ERRC_B_COM (0x80 = 128) when every check passed but the JAR check reported
     * warnings.
     */
    private static final int ERRC_B_COM = 0x80; /* ビルドによる組み合わせ不整合 */
    private static final int ERRC_S_COM = 0x100; /* セキュリティによる組み合わせ不整合 */

    /**
     * Header names read from or written into the parsed JAD through jadData.getValue and
     * jadData.setHeader.
     */
    private static final String C_SEQ_HEAD = "MIDlet-Application-Security";
    private static final String C_DOM_HEAD = "TGT_DNAME";
    private static final String C_OCL_HEAD = "MIDlet-OCL";
    private static final String C_COD_HEAD = "MIDlet-Code";
    private static final String C_RES_HEAD = "MIDlet-Immediate";

    /* ためこむ用 */
    StringBuffer emsg = new StringBuffer();
    /**
     * go tests isCode before rewriting the MIDlet-Code and security headers; no code in this class
     * changes it.
     */
    boolean isCode = true; /* マルチコードアプリ対応にする * */
    boolean isSecu = true; /* マルチコードアプリ対応にする * */

    private JadData jadData;
    private String jadName;
    /**
     * The four limits are in bytes; -1 means no limit, produced by a blank option or
     * "no"/"nolimit".
     */
    private int jadMax;
    private int jarMax;
    private int rmsMax;
    private int totalMax;
    private JarData jarData;
    private String jarName;
    private SignatureData sigData;
    private CombinationData comData;
    private String javap;
    private String bootc;
    /**
     * maker, javap and bootc are set in init rather than makeData and are handed to each
     * JarFileChecker in go.
     */
    private TempFileMaker maker;
    private ClassFileParser parser;
    private String format;

    /**
     * These are created only when a security signature file is named; go treats a non-null
     * seqParser as the signal to run the second JAR check.
     */
    private SignatureData seqSigData;
    private CombinationData seqComData;
    private ClassFileParser seqParser;

    /**
     * Paths of the class list and library JAR; init guarantees that either both are given or
     * neither is.
     */
    private String seqListURL;
    private String seqJarURL;

    private String domName;
    private boolean isMCODE;

    /**
     * start sets both streams to the caller's stream; otherwise makeData defaults them to
     * System.out and may replace each with an appending file stream.
     */
    private OutputStream sigOut;
    private OutputStream comOut;

    /**
     * Set when the total limit string contains "_nojad" after its first character; it is passed to
     * JadFileChecker.setTotalMaxMode.
     */
    boolean isTotNJ;

    int mode; // 0:start 1:main (標準エラーへのデバッグ出力あり)
    /**
     * 0 writes reports to sigOut/comOut and requires a signature file; 1 appends reports to outBuf
     * and stops after the JAD check. main2 always passes 0.
     */
    int extMode;
    /**
     * Warning count of the main JAR check; main2 uses it to turn a zero result into ERRC_B_COM.
     */
    int warnNum;
    int secuWarnNum;
    StringBuffer outBuf;
    /**
     * When 1, createSigMsg returns an empty string, so go prints no signature report.
     */
    int msgLevel;
    /**
     * Set by init or makeData just before they throw for a missing JAD or JAR, so check returns 98
     * or 99 instead of -1.
     */
    int exitCode;

    /**
     * Splits a file into lines with every space and tab removed, not only leading or trailing
     * ones, and skips empty lines. For example, " com/a/B \r\n\r\nC" gives ["com/a/B", "C"]. The
     * lines are used as class names.
     */
    class TextLines extends SomeData {
        Vector lines;

        public void parse() throws IOException {
            lines = new Vector();
            // Decodes with the platform default charset.
            String s = new String(getBytes());
            StringBuffer sb = null;
            for (int i = 0; i < s.length(); i++) {
                // The buffer is dropped at each line break and recreated at the next character, so
                // each line starts empty.
                if (sb == null)
                    sb = new StringBuffer();
                char c = s.charAt(i);
                if (c == ' ' || c == '\t')
                    continue;
                if (c == '\n' || c == '\r') {
                    String _s = sb.toString();
                    // Skips empty segments, such as the one between the \r and \n of a CRLF pair
                    // or a run of blank lines.
                    if (_s != null && _s.length() > 0) {
                        lines.add(sb.toString());
                    }
                    sb = null;
                    continue;
                }
                sb.append(c);
            }
            // 改行で終わらない最終行
            if (sb != null && sb.length() > 0) {
                lines.add(sb.toString());
            }
        }
    }

    private JarChecker () {
    }

    private JarChecker (int mode) {
        this.mode = mode;
    }

    /**
     * Prints to standard error only when mode is non-zero, which happens only for runs started
     * through main.
     */
    void debug (Object args) {
        if (mode != 0) {
            System.err.println("" + args);
        }
    }

    // ----------------------------------------------------------------------
    int check (int extMode, String[] args, StringBuffer outBuf) {
        this.extMode = extMode;
        this.outBuf = outBuf;
        warnNum = 0;
        secuWarnNum = 0;
        long t1 = System.currentTimeMillis();
        int exitcode = ERRC_SYSTEM;
        try {
            ArgvManager mgr = init(args);
            makeData(mgr);
            exitcode = go();
            long t2 = System.currentTimeMillis();
            Log.warn("処理時間：" + (double)(t2-t1)/1000 + "秒");
        } catch (Exception e) {
            exitcode = ERRC_SYSTEM;
            // The field exitCode, not the local exitcode, carries the file-missing code set before
            // the throw.
            if (exitCode != 0) {
                exitcode = exitCode; // エラーコードを使う
            }
            debug("致命的なエラーが発生しました: " + e.getMessage());
            Log.warn("致命的なエラーが発生しました:" + e.getMessage());
        }
        return exitcode;
    }

    /**
     * Converts a clean run that still produced warnings into ERRC_B_COM. For example, check
     * returning 0 with warnNum 3 gives 128. Non-zero codes pass through unchanged.
     */
    int main2 (String[] args) {
        int c = check(0, args, null);
        if (c == 0) {
            if (warnNum > 0) {
                c = ERRC_B_COM;
            }
        }
        Log.warn("検査システム終了。システムコード=" + c);
        return c;
    }

    /**
     * @param args 実行時引数オプション
     * @param stdOut 結果を出力するための出力ストリーム (nullなら標準出力)
     * @return 処理結果
     */
    public static int start(String[] args,
            OutputStream stdOut) {
         // The stream is set on the instance before main2, so makeData sees a non-null sigOut and
         // ignores any output file names in args.
         if (stdOut==null){
             stdOut=System.out;
         }
        JarChecker checker = new JarChecker(0);
        checker.sigOut = stdOut;
        checker.comOut =stdOut;
        return checker.main2(args);
     }

    public static void main (String[] args) {
        // Mode 1 enables debug output to standard error; the returned code becomes the process
        // exit status.
        System.exit(new JarChecker(1).main2(args));
    }

    /**
     * Writes msg and a line separator in the default charset. It flushes but does not close the
     * writer, so the underlying stream, possibly System.out, stays usable for later reports.
     */
    private void print (OutputStream to, String msg) throws IOException {
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(to));
        try {
            bw.write(msg, 0, msg.length());
            bw.newLine();
        } finally {
            try {
                bw.flush();
            } catch (Exception e) {
                ;
            }
        }
    }

    /**
     * Treats null and blank strings as null, e.g. "  " gives true. A null argument fails the
     * instanceof test and is caught by the final s == null.
     */
    boolean isNull (Object s) {
        if (s instanceof String) {
            String ss = (String)s;
            return (ss == null || ss.trim().length() == 0);
        }
        return (s == null);
    }

    /**
     * Any exception while checking, including a null name, is reported as "does not exist".
     */
    boolean isExist (String name) {
        try {
            File f = new File(name);
            return f.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Probes writability. An existing file is checked with canWrite, while a missing one is
     * created as an empty file, so this call has the side effect of leaving the file behind.
     */
    boolean canWrite (String name) {
        try {
            File f = new File(name);
            if (f.exists()) {
                return f.canWrite();
            } else {
                return f.createNewFile();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Parses a size option into bytes. "no" or "nolimit" in any case gives -1. Text from the first
     * underscore on is dropped, and a trailing "kb" in any case multiplies by 1024. Examples:
     * "50KB" gives 51200, "100KB_nojad" gives 102400, "300" gives 300. Any parse failure,
     * including values outside int range, surfaces as an IOException.
     */
    int checkMaxSize (String s) throws IOException {
        try {
            if (s.toLowerCase().equals("no")
                    || s.toLowerCase().equals("nolimit")) {
                return -1;
            }
            int uIdx = s.indexOf("_");
            if (uIdx != -1) {
                s = s.substring(0, uIdx);
            }
            boolean isKB = false;
            if (s.toLowerCase().endsWith("kb")) {
                isKB = true;
                s = s.substring(0, s.toLowerCase().lastIndexOf("kb"));
            }

            int c = Integer.parseInt(s);
            if (c < 0) {
                throw new IOException("サイズ指定に不正な値(負数)が設定されています。");
            }
            return (isKB) ? c * 1024 : c;
        } catch (Exception e) {
            throw new IOException("サイズ指定に不正な値(数値ではない)が設定されています。");
        }
    }

    /**
     * Builds one report block: a heading with s1 and the JAR name s2, then the text in emo, or a
     * fixed "nothing detected" line when emo is null or empty. isHtml chooses HTML tags over plain
     * separators.
     */
    private String createSigMsg (String s1, String s2, StringBuffer emo, boolean isHtml) {
        // An empty return is how go knows to skip printing this report.
        if (msgLevel == 1)
            return "";
        StringBuffer sb = new StringBuffer();
        sb.append((isHtml) ? "<hr><h1><font size=\"+1\">\n" : "\n------------\n");
        sb.append("＊＊＊＊　" + s1 + "　＊＊＊＊");
        sb.append((isHtml) ? "<br><br>" : "\n\n");
        sb.append("　☆☆☆☆☆　" + s2 + "のシグネチャ検査結果"
                + "　☆☆☆☆☆");
        sb.append((isHtml) ? "</font></h1>\n" : "\n");
        String _s = (emo != null) ? emo.toString() : "";
        if (_s.length() > 0) {
            sb.append(_s);
        } else {
            sb.append("検出されたシグネチャ(メソッド等)はありません。");
            sb.append((isHtml) ? "<br><br>" : "\n\n");
        }
        return sb.toString();
    }

    /**
     * Same layout as createSigMsg but not suppressed by msgLevel, so the combination report is
     * always produced.
     */
    private String createComMsg (String s1, String s2, StringBuffer emo, boolean isHtml) {
        StringBuffer sb = new StringBuffer();
        sb.append((isHtml) ? "<hr><h1><font size=\"+1\">\n" : "\n------------\n");
        sb.append("＊＊＊＊　" + s1 + "　＊＊＊＊");
        sb.append((isHtml) ? "<br><br>" : "\n\n");
        sb.append("　☆☆☆☆☆　" + s2 + "の検査結果" + "　☆☆☆☆☆");
        sb.append((isHtml) ? "</font></h1>\n" : "\n");
        String _s = (emo != null) ? emo.toString() : "";
        if (_s.length() > 0) {
            sb.append(_s);
        } else {
            sb.append("検出されたシグネチャ(メソッド等)の組み合わせはありません。");
            sb.append((isHtml) ? "<br><br>" : "\n\n");
        }
        return sb.toString();
    }

    /**
     * Reads a resource through the system class loader one byte at a time and returns its
     * contents. A missing resource throws IOException. The close calls in finally swallow their
     * own exceptions, including the one raised when no stream was found.
     */
    byte[] getResource (String name) throws IOException {
        InputStream is = ClassLoader.getSystemResourceAsStream(name);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] ba = null;
        try {
            if (is == null) {
                throw new IOException("リソースファイルがみつかりません: "
                        + name);
            }

            int c;
            while ((c = is.read()) != -1) {
                bos.write(c);
            }
            ba = bos.toByteArray();
        } finally {
            try {
                is.close();
            } catch (Exception e) {
                ;
            }
            try {
                bos.close();
            } catch (Exception e) {
                ;
            }
        }
        return ba;
    }

    // -----------------------------------------------------------------
    private ArgvManager init (String[] args) throws IOException {
        ArgvManager mgr = new ArgvManager(args);
        String jadName = mgr.getJadFileURL();
        String jarName = mgr.getJarFileURL();
        String sigName = mgr.getSignatureURL();
        String comName = mgr.getCombinationURL();

        String sigOutName = mgr.getSigOutFilename();
        String comOutName = mgr.getComOutFilename();

        String logLevel = mgr.getLogLevel();
        String logFileName = mgr.getLogFile();

        mgr.getJadSizeMax();
        mgr.getJarSizeMax();
        mgr.getRmsSizeMax();
        mgr.getTotalSizeMax();

        String seqSigName = mgr.getSeqSignatureURL();
        String seqComName = mgr.getSeqCombinationURL();
        String seqListURL = mgr.getSeqListURL();
        String seqJarURL = mgr.getSeqJarURL();
        String stubLib = mgr.getStubLibURL();

        // Levels map 0 to OFF, 1 to WARN, 2 to INFO and 3 to DEBUG. An absent level gives WARN,
        // but ll stays 3, so a log file is still used. Any other value, or a non-number, throws.
        int ll = 3;
        if (!isNull(logLevel)) {
            try {
                ll = Integer.parseInt(logLevel);
                if (ll == 0) {
                    Log.setLogLevel(Log.OFF);
                } else if (ll == 1) {
                    Log.setLogLevel(Log.WARN);
                } else if (ll == 2) {
                    Log.setLogLevel(Log.INFO);
                } else if (ll == 3) {
                    Log.setLogLevel(Log.DEBUG);
                } else {
                    throw new IOException ("ログレベルは0または1を指定してください。");
                }
            } catch (Exception ne) {
                throw new IOException ("ログレベルは0または1を指定してください。");
            }
        } else {
            Log.setLogLevel(Log.WARN);
        }

        // A log file is used only when logging is not switched off; canWrite may create the file.
        if (logFileName != null && ll != 0) {
            if (!canWrite(logFileName)) {
                throw new IOException("ログファイルを作成できません。");
            } else {
                Log.setFileName(logFileName);
            }
        } else {
            Log.setFileName(null);
        }

        maker = mgr.getTempFileMaker();
        bootc = mgr.getBootClassPath();
        javap = mgr.getJavapURL();

        // The JAD is mandatory in every mode. The JAR is optional because makeData can derive it
        // from the JAD.
        if (isNull(jadName)) {
            throw new IOException("JADファイル名が指定されていません。");
        }

        // Only extMode 0 needs a signature file, since extMode 1 never runs the JAR check.
        if ((extMode == 0) && isNull(sigName)) {
            throw new IOException("シグネチャ定義ファイル名が指定されていません。");
        }

        if (isNull(comName)) {
            throw new IOException("組み合わせ定義ファイル名が指定されていません。");
        }

        if (isNull(stubLib)) {
            throw new IOException("スタブクラスライブラリが指定されていません。");
        }

        // Records the code before throwing so that check reports 98 rather than -1.
        if (!isExist(jadName)) {
            exitCode = ERRC_JAD_NO;
            throw new IOException("指定されたJADファイルが見つかりません。");
        }

        // A named JAR must exist (code 99); an unnamed one is resolved later.
        if (!isNull(jarName) && !isExist(jarName)) {
            exitCode = ERRC_JAR_NO;
            throw new IOException("指定されたJARファイルが見つかりません。。。");
        }

        if (extMode == 0 && isNull(sigName)) {
            throw new IOException("必須な設定項目である、シグネチャファイルが未指定です。");
        } else if (extMode == 0 && !isExist(sigName)) {
            throw new IOException("指定されたシグネチャファイルが見つかりません。");
        }

        if (isNull(comName)) {
            throw new IOException("必須な設定項目である、組み合わせファイルが未指定です。");
        } else if (!isExist(comName)) {
            throw new IOException("指定された組み合わせファイルが見つかりません。");
        }

        if (!isNull(seqSigName) && !isExist(seqSigName)) {
            throw new IOException(
                    "指定されたシグネチャファイル(セキュリティ用)が見つかりません。");
        }

        if (!isNull(seqComName) && !isExist(seqComName)) {
            throw new IOException(
                    "指定された組み合わせファイル(セキュリティ用)が見つかりません。");
        }

        // The security signature and combination files must be given together, because makeData
        // creates both data objects whenever the signature file is named.
        if (!isNull(seqSigName) && isNull(seqComName)) {
            throw new IOException(
                    "シグネチャファイル(セキュリティ用)が指定されていますが、組み合わせファイル(セキュリティ用)が指定されていません。この二つのファイルはペアで指定する必要があります。");
        } else if (!isNull(seqComName) && isNull(seqSigName)) {
            throw new IOException(
                    "組み合わせファイル(セキュリティ用)が指定されていますが、シグネチャファイル(セキュリティ用)が指定されていません。この二つのファイルはペアで指定する必要があります。");
        }

        if (!isNull(seqListURL) && !isExist(seqListURL)) {
            throw new IOException("指定された拡張クラス一覧ファイル(セキュリティ用)が見つかりません。");
        }

        if (!isNull(seqJarURL) && !isExist(seqJarURL)) {
            throw new IOException(
                    "指定された拡張クラスライブラリファイル(セキュリティ用)が見つかりません。");
        }

        // The class list and library JAR must be given together, because go only compares
        // libraries when both are present.
        if (!isNull(seqListURL) && isNull(seqJarURL)) {
            throw new IOException(
                    "拡張クラス一覧ファイル(セキュリティ用)が指定されていますが、拡張クラスライブラリファイル(セキュリティ用)が指定されていません。この二つのファイルはペアで指定する必要があります。");
        } else if (!isNull(seqJarURL) && isNull(seqListURL)) {
            throw new IOException(
                    "拡張クラスライブラリファイル(セキュリティ用)が指定されていますが、拡張クラス一覧ファイル(セキュリティ用)が指定されていません。この二つのファイルはペアで指定する必要があります。");
        }

        if (isNull(stubLib)) {
            throw new IOException("必須な設定項目である、スタブクラスライブラリファイルが指定されていません。");
        } else if (!isExist(stubLib)) {
            throw new IOException("指定されたスタブクラスライブラリファイルが見つかりません。");
        }

        // Output files are probed here, possibly creating them empty, so that makeData can open
        // them for appending.
        if (sigOutName != null && !canWrite(sigOutName)) {
            throw new IOException("シグネチャ検査結果ファイルを作成できません。");
        }

        if (comOutName != null && !canWrite(comOutName)) {
            throw new IOException("組み合わせ検査結果ファイルを作成できません。");
        }
        return mgr;
    }

    /**
     * Loads the JAD, picks size limits, resolves and loads the JAR and definition files, prepares
     * the optional security data, opens output streams and creates the class file parser. It
     * depends on init having validated all paths.
     */
    private void makeData (ArgvManager mgr) throws IOException {
        String jadName = mgr.getJadFileURL();
        String jarName = mgr.getJarFileURL();
        String sigName = mgr.getSignatureURL();
        String comName = mgr.getCombinationURL();
        String sigOutName = mgr.getSigOutFilename();
        String comOutName = mgr.getComOutFilename();

        // A caller-supplied stream (from start) overrides any output file names.
        if (sigOut != null) {
            sigOutName = null;
            comOutName = null;
        }

        String seqSigName = mgr.getSeqSignatureURL();
        String seqComName = mgr.getSeqCombinationURL();
        String seqListURL = mgr.getSeqListURL();
        String seqJarURL = mgr.getSeqJarURL();
        String stubLib = mgr.getStubLibURL();

        this.seqListURL = seqListURL;
        this.seqJarURL = seqJarURL;

        // -----------------------------------------------------------
        try {
            // Only a message level of "1" has an effect. A missing or non-numeric value is ignored
            // and leaves msgLevel at 0.
            int ml = Integer.parseInt(mgr.getMessageLevel());
            if (ml == 1) {
                msgLevel = 1;
            }
        } catch (Exception ne) {
            ;
        }
        // -----------------------------------------------------------
        jadData = new JadData();
        // The JAD is parsed before the limits are chosen because the AUTO generation reads
        // MIDlet-OCL from it.
        jadData.setData(new File(jadName));
        this.jadName = jadName;
        jadData.parse();
        boolean rMode = false; // 縮小サイズ上限(R_*)は使用しない

        domName = mgr.getDomainName();
        isMCODE = mgr.isAddingCode();
        String jadMax = mgr.getJadSizeMax();
        String jarMax = mgr.getJarSizeMax();
        String rmsMax = mgr.getRmsSizeMax();
        String totalMax = mgr.getTotalSizeMax();

        // F, G and H replace the limits from the arguments with the fixed tables above. AUTO does
        // so only when MIDlet-OCL names a known version. Any other generation, or none, keeps the
        // argument values.
        String g = mgr.getGeneration();
        if ("F".equals(g)) {
            jadMax = C_F_JAD;
            jarMax = (rMode) ? R_F_JAR : C_F_JAR;
            rmsMax = (rMode) ? "0" : C_F_RMS;
            totalMax = (rMode) ? R_F_TOT : C_F_TOT;
        } else if ("G".equals(g)) {
            jadMax = C_G_JAD;
            jarMax = (rMode) ? R_G_JAR : C_G_JAR;
            rmsMax = (rMode) ? "0" : C_G_RMS;
            totalMax = (rMode) ? R_G_TOT : C_G_TOT;
        } else if ("H".equals(g)) {
            jadMax = C_H_JAD;
            jarMax = C_H_JAR;
            rmsMax = C_H_RMS;
            totalMax = C_H_TOT;
        } else if ("AUTO".equals(g)) {
            String s = jadData.getValue(C_OCL_HEAD);
            if (s != null) {
                // Matches by substring. For example, a MIDlet-OCL value containing "JSCL-1.1"
                // selects the G limits: 4096 bytes for the JAD, 81920 for the JAR, 51200 for RMS
                // and 102400 in total. A value matching none of the three versions keeps the
                // argument limits.
                if ((s.indexOf("JSCL-1.0")) != -1
                        || (s.indexOf("JOCL-1.0") != -1)) {
                    jadMax = C_F_JAD;
                    jarMax = (rMode) ? R_F_JAR : C_F_JAR;
                    rmsMax = (rMode) ? "0" : C_F_RMS;
                    totalMax = C_F_TOT;
                } else if (s.indexOf("JSCL-1.1") != -1) {
                    jadMax = C_G_JAD;
                    jarMax = (rMode) ? R_G_JAR : C_G_JAR;
                    rmsMax = (rMode) ? "0" : C_G_RMS;
                    totalMax = C_G_TOT;
                } else if (s.indexOf("JSCL-1.2") != -1) {
                    jadMax = C_H_JAD;
                    jarMax = C_H_JAR;
                    rmsMax = C_H_RMS;
                    totalMax = C_H_TOT;
                }
            }
        }

        // The raw strings are logged before parsing, so they appear even if checkMaxSize then
        // throws.
        Log.warn("容量チェック JAD上限  = " + jadMax);
        Log.warn("容量チェック JAR上限  = " + jarMax);
        Log.warn("容量チェック RMS上限  = " + rmsMax);
        Log.warn("容量チェック 合計上限 = " + totalMax);

        if (!isNull(jadMax))
            this.jadMax = checkMaxSize(jadMax);
        else
            this.jadMax = -1;
        if (!isNull(jarMax))
            this.jarMax = checkMaxSize(jarMax);
        else
            this.jarMax = -1;
        if (!isNull(rmsMax))
            this.rmsMax = checkMaxSize(rmsMax);
        else
            this.rmsMax = -1;
        if (!isNull(totalMax)) {
            // Checked on the raw string because checkMaxSize discards everything from the
            // underscore. For example, "256KB_nojad" sets the flag and yields 262144.
            if (totalMax.indexOf("_nojad") > 0) {
                isTotNJ = true;
            }
            this.totalMax = checkMaxSize(totalMax);
        } else
            this.totalMax = -1;

        // Without a JAR argument, the JAD's JAR URL is resolved against the JAD's directory. A
        // missing result sets code 99.
        if (isNull(jarName)) {
            File f = new File(jadName);
            jarName = new File(f.getParent(), jadData.getJarURL())
                    .toString();
            if (!isExist(jarName)) {
                exitCode = ERRC_JAR_NO;
                throw new IOException("JADファイルで宣言されているJARファイルが見つかりません。" + jarName);
            }
        }

        jarData = new JarData();
        sigData = new SignatureData();
        comData = new CombinationData();
        jarData.setData(new File(jarName));
        this.jarName = jarName;
        // Signature definitions are loaded only for extMode 0, the only mode that reaches the JAR
        // check.
        if (extMode == 0) {
            sigData.setData(new File(sigName));
        }
        comData.setData(new File(comName));

        try {
            // Security objects exist only when the security signature file is named; init has
            // already ensured the combination file is named too. Any failure here is rethrown as a
            // single initialisation error.
            if (!isNull(seqSigName)) {
                seqSigData = new SignatureData();
                seqComData = new CombinationData();
                if (extMode == 0) {
                    seqSigData.setData(new File(seqSigName));
                }
                seqComData.setData(new File(seqComName));
                seqParser = ClassFileParserMaker.makeInstance(stubLib, javap);
            }
        } catch (Exception e) {
            throw new IOException(
                    "セキュリティチェック開始時、初期化に失敗しました。");
        }

        if (sigOut == null) {
            sigOut = System.out;
            comOut = System.out;
        }
        // Output files are opened in append mode, so reports from repeated runs accumulate.
        if (sigOutName != null && sigOutName.length() > 0) {
            sigOut = new FileOutputStream(sigOutName, true);
        }
        if (comOutName != null && comOutName.length() > 0) {
            comOut = new FileOutputStream(comOutName, true);
        }

        // A result type of "text/html" makes go build HTML reports; any other value gives plain
        // text.
        this.format = mgr.getResultType();
        this.parser = ClassFileParserMaker
                .makeInstance(stubLib, javap);
    }

    /**
     * Runs the checks in order: JAD, then the JAR against the main definitions, then, only if that
     * passed, the library comparison and security check. It then updates JAD headers and writes
     * reports. It returns the JAD/JAR code if non-zero, else the security code, else 0. Any
     * exception yields -1 after resetting the MIDlet-Code header.
     */
    int go () {
        try {
            boolean isHtml = (("text/html").equals(format));

            Log.warn("JADファイルの検査を開始します。" + jadName);
            JadFileChecker jadChecker = new JadFileChecker(jadData);
            jadChecker.setJadMaxSize(jadMax);
            jadChecker.setJarMaxSize(jarMax);
            jadChecker.setRmsMaxSize(rmsMax);
            jadChecker.setTotalMaxSize(totalMax);
            jadChecker.setTotalMaxMode(isTotNJ);
            jadChecker.check();

            int exitcode = jadChecker.getErrorCode();

            Log.warn("JADファイルの検査を終了しました。エラーコード:" + exitcode);

            // A JAD failure ends the run here. The same error text goes to both the signature and
            // combination outputs, and the JAR is not examined.
            if (exitcode != 0) {
                String em = jadChecker.getErrorMessage()
                        + "\nJADファイルの検査中にエラーがあったため、JARファイルの検査は行いません。";
                emsg.append(em);
                Log.warn(em);

                StringBuffer sb = new StringBuffer();
                sb.append("JADファイルの検査中にエラーがあったため、JARファイルの検査は行いません。\n");
                sb.append("JADファイル名:" + jadName + "\n");
                sb.append("エラー内容:" + jadChecker.getErrorMessage()
                        + "\n");

                // outBuf is only used for extMode other than 0; main2 passes null for it but also
                // passes extMode 0.
                if (extMode == 0) {
                    print(sigOut, createSigMsg("JAD検査", jarName,
                            sb, isHtml));
                    print(comOut, createComMsg("JAD検査", jarName,
                            sb, isHtml));
                } else {
                    outBuf.append(createSigMsg("JAD検査", jarName,
                            sb, isHtml));
                    outBuf.append(createComMsg("JAD検査", jarName,
                            sb, isHtml));
                }
                return exitcode;
            }

            // In extMode 1 a passing JAD check is the whole run.
            if (extMode == 1) {
                return exitcode;
            }

            Log.warn("JARファイルの検査を開始します。" + jarName);
            JarFileChecker jarChecker = new JarFileChecker();
            jarChecker.setJarData(jarData);
            jarChecker.setJadData(jadData);
            jarChecker.setSignatureData(sigData);
            jarChecker.setCombinationData(comData);
            jarChecker.setTempFileMaker(maker);
            jarChecker.setJavapOptions(javap, bootc);
            jarChecker.setResultType(format);
            jarChecker.setClassFileParser(parser);

            // Classes named in the security class list are passed to the main check as classes to
            // ignore.
            if (!isNull(seqListURL)) {
                TextLines tl = new TextLines();
                tl.setData(new File(seqListURL));
                tl.parse();
                jarChecker.setIgnoreClasses(tl.lines);
            }
            jarChecker.check();

            exitcode = jarChecker.getErrorCode();

            Log.warn("JARファイルの検査を完了しました。エラーコード:" + exitcode);
            String em = jarChecker.getErrorMessage();

            // On a JAR error the MIDlet-Code header is set to "Y", or to null when isMCODE is set.
            // A failed rewrite is only logged.
            if (exitcode != 0) {

                String em2 = "JARファイル検査中にエラーが発生しました。\n" + em;
                String _emsg = "";

                try {
                    jadData.setHeader(C_COD_HEAD, (isMCODE) ? null : "Y");
                    _emsg = "JADファイルの情報を書き換えました。";
                } catch (IOException e) {
                    _emsg = "問題発生g:" + e.getMessage();
                }
                Log.warn(_emsg);
                Log.warn(em2);
                emsg.append(em2);
            }

            String msg1 = "";
            String msg2 = "";

            // After a system error no reports are built, so the empty msg1 and msg2 are skipped
            // when printing.
            if (exitcode != ERRC_SYSTEM) {
                msg1 = createSigMsg("危険機能の検出", jarName, jarChecker
                        .getSignatureResult(format), isHtml);
                msg2 = createComMsg("危険機能の検出", jarName, jarChecker
                        .getCombinationResult(format), isHtml);
            }

            // 警告数をセットする
            int wa = jarChecker.getWarningNumber();
            warnNum = wa;
            Log.info("警告数:" + wa);

            String secSigMsg = ""; // セキュリティのシグネチャ結果
            String msg3 = ""; // セキュリティ結果

            // Security outcome: ERRC_S_LIB from the library comparison or the second checker's
            // code. It stays 0 unless the main JAR check returned 0.
            int secExit = 0;
            if (exitcode == 0) {

                // 拡張ライブラリのクラスがオリジナルと一致するか確認
                if (!isNull(seqListURL) && !isNull(seqJarURL)) {
                    Log.warn("JARファイルの検査を開始します。" + jarName);
                    String li = mcck();
                    if (li != null && li.length() > 0) {
                        li = "ライブラリの検査中にエラーが発生しました。\n" + li;
                        Log.warn(li);
                        emsg.append(li);
                        secExit = ERRC_S_LIB;
                    }
                }

                String ei = null;
                // A second JarFileChecker runs over the same JAR with the security definitions and
                // parser. Its error code is used only if the library comparison has not already
                // set ERRC_S_LIB.
                if (seqParser != null) {
                    Log.warn("JARファイルの検査を開始します。" + jarName);
                    JarFileChecker jc2 = new JarFileChecker();
                    jc2.setJarData(jarData);
                    jc2.setJadData(jadData);
                    jc2.setSignatureData(seqSigData);
                    jc2.setCombinationData(seqComData);
                    jc2.setTempFileMaker(maker);
                    jc2.setJavapOptions(javap, bootc);
                    jc2.setResultType(format);
                    jc2.setClassFileParser(seqParser);
                    jc2.check();
                    if (secExit == 0) {
                        secExit = jc2.getErrorCode();
                    }

                    ei = jc2.getErrorMessage();
                    msg3 = msg3
                            + createComMsg("セキュリティチェック", jarName, jc2
                                    .getCombinationResult(format), isHtml);
                    secuWarnNum = jc2.getWarningNumber();
                }
                Log.warn("JARファイルの検査を完了しました。エラーコード:" + secExit);

                // Without a message from the second checker, a fixed explanation is used. The text
                // appended to msg3 is the whole accumulated emsg, not only this message.
                if (secExit != 0) {
                    if (ei == null) {
                        ei = "クラスファイルの整合に不正の疑い有" + ((isHtml) ? "<br>" : "\n")
                                + "要因1: APIのバージョン違い→" + "最新版をダウンロードしてください"
                                + (isHtml ? "<br>" : "\n") + "要因2: 改変:正規のAPIをご使用ください";
                    }
                    Log.warn(ei);
                    emsg.append(ei);
                    msg3 = msg3 + (isHtml ? "<br>" : "\n") + "※" + emsg
                            + (isHtml ? "<br>" : "\n");
                }

                if (isCode) {

                    String _emsg = "";
                    try {
                        // "Y" when there were no warnings and no library mismatch. Otherwise it is
                        // null if isMCODE is set and "Y" if not. For example, warnNum 2 with
                        // isMCODE true gives null, and with isMCODE false gives "Y".
                        jadData.setHeader(C_COD_HEAD,
                                (warnNum == 0 && secExit != ERRC_S_LIB) ? "Y"
                                        : (isMCODE) ? null : "Y");
                        _emsg = "JADファイルの情報を書き換えました。";
                    } catch (IOException e) {
                        _emsg = "問題発生d:" + e.getMessage();
                    }
                    Log.warn(_emsg);

                    msg2 = msg2 + (isHtml ? "<br>" : "\n") + "※" + _emsg;
                    msg2 = msg2 + (isHtml ? "<br>" : "\n");

                    if (seqParser != null) {
                        String _emsg2 = "";
                        try {
                            // "Y" when the security check warned or the security outcome is
                            // non-zero, otherwise "N".
                            jadData
                                    .setHeader(C_SEQ_HEAD,
                                            (secuWarnNum > 0 || secExit != 0) ? "Y"
                                                    : "N");
                            _emsg2 = "JADファイルのセキュリティ情報を書き換えました。";
                        } catch (IOException e) {
                            _emsg2 = "問題発生e:" + e.getMessage();
                        }
                        Log.warn(_emsg2);

                        msg3 = msg3 + (isHtml ? "<br>" : "\n") + "※" + _emsg2;
                        msg3 = msg3 + (isHtml ? "<br>" : "\n");
                    }

                }

                boolean isrep = false;
                String _emsg2a = "";
                try {
                    // The domain header receives domName only when a domain was given and the
                    // security outcome is 0; otherwise null is passed. A message is added only on
                    // success or on failure.
                    if (domName != null && secExit == 0) {
                        isrep = true;
                    }
                    jadData.setHeader(C_DOM_HEAD, (isrep) ? domName : null);
                    if (isrep) {
                        _emsg2a = "JADファイルにURL情報を追加しました。";
                    }
                } catch (IOException e) {
                    _emsg2a = "問題発生f:" + e.getMessage();
                }
                if (_emsg2a.length() != 0) {
                    Log.warn(_emsg2a);
                    msg3 = msg3 + (isHtml ? "<br>" : "\n") + "※" + _emsg2a;
                    msg3 = msg3 + (isHtml ? "<br>" : "\n");
                }

            }

            // Signature reports go to sigOut and combination reports to comOut, or all of them go
            // to outBuf in extMode 1. Empty strings are skipped, including msg1 when msgLevel is
            // 1.
            if (extMode == 0) {
                if (msg1.length() > 0) // signature
                    print(sigOut, msg1);
                if (msg2.length() > 0) // combination
                    print(comOut, msg2);
                if (secSigMsg.length() > 0) // signature2
                    print(sigOut, secSigMsg);
                if (msg3.length() > 0) // combination2
                    print(comOut, msg3);
            } else {
                if (msg1.length() > 0) // signature
                    outBuf.append(msg1);
                if (msg2.length() > 0) // combination
                    outBuf.append(msg2);
                if (secSigMsg.length() > 0) // signature2
                    outBuf.append(secSigMsg);
                if (msg3.length() > 0) // combination2
                    outBuf.append(msg3);
            }

            // A failing main check takes priority over a security failure in the returned code.
            if (exitcode != 0) {
                return exitcode;
            } else if (secExit != 0) {
                return secExit;
            } else {
                return ERRC_NONE;
            }
        } catch (Exception e) {
            emsg.append("問題発生a:" + e.getMessage());
            Log.warn("問題発生b:" + e.getMessage());

            String _emsg;
            try {
                // The exception path resets MIDlet-Code the same way as a JAR error, so the JAD
                // never keeps a header from a run that did not finish.
                jadData.setHeader(C_COD_HEAD, (isMCODE) ? null : "Y");
                _emsg = "JADファイルの情報を書き換えました。";
            } catch (IOException e1) {
                _emsg = "問題発生c:" + e1.getMessage();
            }
            Log.warn(_emsg);

            return ERRC_SYSTEM;
        }
    }

    /**
     * Compares each class of the checked JAR that appears in the class list with the class of the
     * same full name in the library JAR. It returns one line per differing class, or an empty
     * string when all match. A listed class missing from the library is not reported, and any
     * exception adds a single generic line.
     */
    String mcck () {
        StringBuffer sb = new StringBuffer();
        try {
            TextLines tl = new TextLines();
            tl.setData(new File(seqListURL));
            tl.parse();
            Vector v = tl.lines;

            // 生成
            Hashtable h = new Hashtable();

            JarData jds = new JarData();
            jds.setData(new File(seqJarURL));
            jds.parse();

            ClassData[] cds = jds.getClassDatas();
            for (int i = 0; i < cds.length; i++) {
                String s = cds[i].getClassFullName();
                h.put(s, cds[i]);
            }

            cds = jarData.getClassDatas();
            for (int i = 0; i < cds.length; i++) {
                String s = cds[i].getClassFullName();
                for (int j = 0; j < v.size(); j++) {
                    String ss = (String) v.get(j);
                    // List entries use '/' separators and are converted to '.', so "com/x/A"
                    // matches the class named "com.x.A".
                    ss = ss.replace('/', '.');
                    if (s.equals(ss)) {
                        ClassData c = (ClassData) h.get(s);
                        if (c != null) {
                            byte[] ba1 = c.getBytes();
                            byte[] ba2 = cds[i].getBytes();
                            // Different lengths count as different at once. Otherwise the bytes
                            // are compared until the first mismatch, which adds one line for that
                            // class.
                            if (ba1.length == ba2.length) {
                                for (int k = 0; k < ba1.length; k++) {
                                    if (ba1[k] != ba2[k]) {
                                        sb.append("クラス " + ss
                                                + " がオリジナルとは異なるファイルです。\n");
                                        break;
                                    }
                                }
                            } else {
                                sb.append("クラス " + ss
                                        + " がオリジナルとは異なるファイルです。\n");
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            sb.append("ライブラリ整合チェック中に異常発生\n");
        }

        return sb.toString();
    }

}
