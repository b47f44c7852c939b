/*
 * Runs the class-level checks on a JAR. check() parses the JAR, signature and combination data and
 * drops classes named in the ignore list. It then prepares the configured ClassFileParser and
 * feeds each class to a MatchingMachine for signature matching, finishing with one combination
 * pass. Signature hits go to sigReport and the combination output to comReport; the combination
 * warning count and error code are kept for the getters. The JarData, SignatureData,
 * CombinationData, parser and JAD data must be set before check(), and the JavapParser path also
 * needs the temp-file maker and javap options. Any exception inside check() becomes ERROR_SYSTEM
 * with a message instead of being thrown.
 */
package jcheck;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class JarFileChecker extends SomeChecker
{
    /**
     * NOT_ERROR is the value check() resets errCode to; ERROR_SYSTEM marks any exception caught in
     * check().
     */
    public static final int NOT_ERROR = 0;
    /** エラーコード : システムエラー。 */
    public static final int ERROR_SYSTEM = -1;

    /** JARファイルデータオブジェクト。 */
    private JarData jarData = null;
    /** SignatureDataオブジェクト。 */
    private SignatureData sigData = null;
    /** CombinationDataオブジェクト。 */
    private CombinationData comData = null;
    /** テンポラリファイル作成オブジェクト。 */
    private TempFileMaker maker = null;
    /** javapコマンドURL。 */
    private String javapUrl = null;
    /** javapコマンドオプション（bootcp)。 */
    private String bootcp = null;
    /** 結果の出力形式。 */
    private String fmt = null;
    /** クラスパーザ。 */
    private ClassFileParser parser = null;
    /** エラーメッセージ*/
    private String errMsg = null;

    /** Signature検査の結果。 */
    private StringBuffer sigReport = null;
    /** Combination検査の結果。 */
    private StringBuffer comReport = null;
    /** エラーコード。 */
    private int errCode = 0;
    /** 解析結果における警告件数。 */
    private int warn = -1;

    /** JADファイルデータ。 */
    private JadData jadData;

    /**
     * コンストラクタ。
     */
    public JarFileChecker ()
    {
        super();
    }

    /***
     * 各クラスの設定値をセットするコンストラクタ。
     *
     * JARファイルデータオブジェクト、signatureデータオブジェクト、
     * combinationデータオブジェクト、テンポラリファイル作成オブジェクトを用いて初期化する。
     * @param jarData
     * @param sigData
     * @param comData
     * @param maker
     */
    public JarFileChecker (JarData jarData,
                           SignatureData sigData,
                           CombinationData comData,
                           TempFileMaker maker)
    {
        this.jarData = jarData;
        this.sigData = sigData;
        this.comData = comData;
        this.maker = maker;
    }

    /**
     * JarDataオブジェクトを設定。<BR>
     * <BR>
     * @param jarData JarDataオブジェクト
     */
    public void setJarData(JarData jarData)
    {
        this.jarData = jarData;
    }

    /**
     * SignatureDataオブジェクトを設定。
     * @param sigData SignatureDataオブジェクト
     */
    public void setSignatureData(SignatureData sigData)
    {
        this.sigData = sigData;
    }
    /**
     * CombinationDataオブジェクトを設定。
     * @param comData CombinationDataオブジェクト
     */
    public void setCombinationData(CombinationData comData)
    {
        this.comData = comData;
    }

    /**
     * テンポラリファイル作成オブジェクト。
     * @param maker テンポラリファイル作成オブジェクト
     */
    public void setTempFileMaker(TempFileMaker maker)
    {
        this.maker = maker;
    }

    /**
     * javapコマンドのオプション設定処理。<BR>
     * <BR>
     * javapコマンドの情報を設定します。<BR>
     * <BR>
     * <TABLE>
     *   <TR>
     *     <TD>javapUrl</TD>
     *     <TD>javapコマンドがあるディレクトリのフルパス。</TD>
     *   </TR>
     *   <TR>
     *     <TD>bootcp </TD>
     *     <TD>ブートクラスパス。</TD>
     *   </TR>
     * </TABLE>
     *  <BR>
     *
     * @param javapUrl javapコマンドがあるディレクトリのフルパス
     * @param bootcp ブートクラスパス
     */
    public void setJavapOptions(String javapUrl, String bootcp)
    {
        this.javapUrl = javapUrl;
        this.bootcp = bootcp;
    }

    /**
     * 結果の出力タイプを設定。
     * @param fmt 出力タイプ
     */
    public void setResultType(String fmt)
    {
        this.fmt = fmt;
    }

    /**
     * クラスパーザを設定。<BR>
     * 配布用のクラスパーザを使う場合は、ClassParserオブジェクトを引数にセットします。<BR>
     * javapを使う場合はJavapParserオブジェクトを引数にセットします。<BR>
     * <BR>
     * @param parser パーザ
     */
    public void setClassFileParser(ClassFileParser parser)
    {
        this.parser = parser;
    }

    /**
     * JADファイルデータを設定。
     * @param jadData JADファイルデータ。
     */
    public void setJadData(JadData jadData)
    {
        this.jadData = jadData;
    }

    /**
     * Holds class full names as Strings; entries are trimmed and compared exactly, and null
     * entries are skipped.
     */
    private Vector ignoredClasses;
    /**
     * 無視するクラス名のリストを設定し、このリストにあるクラスを
     * チェックから除外します。
     * @param ignoredClasses 無視するクラス名のリスト
     */
    public void setIgnoreClasses (Vector ignoredClasses)
    {
        this.ignoredClasses = ignoredClasses;
    }

    public void check() throws IOException
    {
        this.warn = 0; // 初期化処理
        this.errCode = NOT_ERROR;
        this.errMsg = null;

        try
        {
            // JARファイルの解析処理。 //
            this.jarData.parse();

            this.sigData.parse();

            this.comData.parse();

            /* 結果を初期化（クリア） */
            sigReport = new StringBuffer();
            comReport = new StringBuffer();

            // The parser is tested only after the three parse() calls, so those calls run even
            // when it is missing.
            if (this.parser == null)
            {
                throw new IOException("クラスファイルパーサが設定されていません。");
            }

            // クラスデータ情報オブジェクトの取り出し
            ClassData[] jarClassData = this.jarData.getClassDatas();
            ClassData[] classData;

            // ↓チェック対象外クラスの除外を行う
            if (this.ignoredClasses != null
                    && this.ignoredClasses.size() != 0)
            {
                // Filtering runs only for a non-empty list. When it runs, classes whose full name
                // is null or blank are dropped as well; without a list, every class is kept.
                Vector v = new Vector();
                for (int i = 0; i < jarClassData.length; i++)
                {
                    ClassData cd = jarClassData[i];
                    String cfn = cd.getClassFullName();
                    if (cfn == null
                            || cfn.trim().length() == 0)
                    {
                        continue;
                    }
                    else
                    {
                        cfn = cfn.trim();
                    }
                    boolean ignore = false;
                    for (int j = 0; j < this.ignoredClasses.size(); j++)
                    {
                        String ic = (String) this.ignoredClasses.get(j);
                        // Example: an entry " com.x.Main " matches the class com.x.Main, but a
                        // prefix such as com.x matches nothing.
                        if (ic != null && cfn.equals(ic.trim()))
                        {
                            ignore = true;
                            break;
                        }
                    }
                    if (!ignore)
                    {
                        v.add(cd);
                    }
                }

                classData = new ClassData[v.size()];
                for (int i = 0; i < classData.length; i++)
                {
                    classData[i] = (ClassData)v.get(i);
                }
            }
            else
            {
                classData = jarClassData;
            }

            // An empty set, whether the JAR has no classes or all of them were ignored, becomes a
            // system error through the catch below.
            if (classData.length == 0)
            {
                throw new IOException("このJARファイルには、検査可能なクラスファイルが存在していません。");
            }


            // Any parser that is not a JavapParser is cast to ClassParser. A parser of another
            // type causes a ClassCastException, which is reported as ERROR_SYSTEM with the 問題発生A
            // message.
            if (parser instanceof JavapParser)
            {
                // Javap関係の設定処理。
                JavapParser jp = (JavapParser) parser;

                // テンポラリファイル作成オブジェクトの設定。
                jp.setTempFileMaker (this.maker);

                // javapオプションの設定。
                jp.setJavapOptions (this.javapUrl, this.bootcp);

                // The javap path writes every class out as a file under the temp maker before any
                // class is parsed.
                for (int j = 0; j < classData.length; j++)
                {
                    // クラスファイルを作成。
                    createClassFile(classData[j]);
                }

            }
            else
            {
                // ClassParserの場合の設定処理。

                for (int i = 0; i < classData.length; i++)
                {
                    // Every class gets parseBasic before storeClasses hands the whole array to the
                    // parser, so each class's basic information is set when it is stored.
                    classData[i].parseBasic(); // 先にクラスの情報を一通り設定させる。
                }
                ClassParser cp = (ClassParser) this.parser;
                cp.storeClasses (classData); // クラスデータを設定。
            }


            // Signature解析を行う処理。 //
            Log.debug("クラス解析を開始");
            // One machine serves all classes; clearResult at the end of each pass keeps one
            // class's signature result out of the next class's text.
            MatchingMachine mm = new MatchingMachine();
            mm.setSignatureData(this.sigData);
            mm.setCombinationData(this.comData);
            for (int i = 0; i < classData.length; i++)
            {
                mm.setClassMethods(this.parser.parse(classData[i]));
                mm.setClassData(classData[i]);

                mm.setAllExtendsClass(
                        this.parser.parseAllExtends(classData[i]));

                int code = mm.shakeBySignature(this.jadData);
                String rsb = mm.getResult(this.fmt).toString();
                // Only classes with a nonzero signature code add text to sigReport.
                if (code != 0)
                {
                    this.sigReport.append(rsb);
                }
                mm.clearResult();
            }

            // Combination解析による結果を取得する処理。 //
            this.warn = mm.shakeByCombination();

            int ec = mm.getErrCode();
            // errCode changes only for a nonzero code, so it otherwise stays as reset above.
            if (ec != 0)
            {
                // 検出したエラーコードをそのまま設定する。
                this.errCode = ec;
                this.errMsg =
                    "組み合わせ検査時に、特別な[エラーコード指定"
                        + ec
                        + "]エラーを検出しました。";
            }

            // The combination output is collected whether or not ec is nonzero.
            String cbf = mm.getResult(this.fmt).toString();
            this.comReport.append(cbf);
        }
        catch(IOException ie)
        {
            // warn keeps the 0 set at the start unless the combination pass finished before the
            // failure.
            Log.info("" + ie + "\n" + ie.getMessage());
            this.errCode = ERROR_SYSTEM;
            this.errMsg = "問題発生B:" + ie.getMessage();
        }
        catch(Exception e)
        {
            Log.info("" + e + "\n" + e.getMessage());
            this.errCode = ERROR_SYSTEM;
            this.errMsg = "問題発生A:" + e.getMessage();
        }
    }

    public int getErrorCode()
    {
        return this.errCode;
    }

    public String getErrorMessage()
    {
        return this.errMsg;
    }

    public int getWarningNumber()
    {
        // -1 until check() first runs, since check() resets it to 0.
        return this.warn;
    }

    public StringBuffer getResult(String fmt)
    {
        // Each call appends two newlines and comReport to sigReport itself. A second call
        // therefore repeats the combination text, and getSignatureResult then returns the merged
        // buffer too; fmt is not used.
        this.sigReport.append("\n" + "\n");
        return this.sigReport.append(this.comReport);
    }

    public StringBuffer getCombinationResult(String fmt)
    {
        // Returns the live buffer, not a copy; it stays null until a check() gets past the three
        // parse calls.
        return this.comReport;
    }

    public StringBuffer getSignatureResult(String fmt)
    {
        return this.sigReport;
    }


    /**
     * クラスファイル作成処理。<BR>
     *
     * <BR>
     * @param classData 対象クラスデータ
     * @return classFile クラスファイル
     * @exception IOException クラスファイルの作成に失敗した場合。
     */
    private File createClassFile(ClassData classData)
    throws IOException
    {
        // クラスデータからクラスファイルを作成。 //
        BufferedOutputStream bos = null;
        // 作成するファイルのpackage部分を表すディレクトリを生成。
        File relativeFile = new File(
                classData.getClassFullName().replace('.', '/') + ".class");
        // Example: com.x.Main becomes com/x/Main.class. Paths that are absolute or contain .. are
        // refused before getTmpFile is called.
        if (!isRelativeWithoutParentRef(relativeFile))
        {
            throw new IOException("クラスファイル作成に失敗しました。"
                + relativeFile.getPath());
        }
        File classFile = this.maker.getTmpFile(relativeFile);
        try
        {
            byte[] bytes = classData.getBytes();

            // Missing package directories are created first; createNewFile leaves an existing file
            // in place, and FileOutputStream then overwrites it.
            classFile.getParentFile().mkdirs();
            classFile.createNewFile();
            bos = new BufferedOutputStream(new FileOutputStream(classFile));
            bos.write(bytes, 0, bytes.length);

        }
        catch (Exception e)
        {
            Log.info (e);
            throw new IOException("クラスファイル作成に失敗しました。"
                + classFile.getName());
        }
        finally
        {
            // bos is still null if opening failed; the resulting exception is swallowed here like
            // any flush or close error.
            try
            {
                bos.flush();
            }
            catch (Exception e)
            {
                // ignore.
            }
            try
            {
                bos.close();
            }
            catch (Exception e)
            {
                // ignore.
            }
        }

        return classFile;
    }

    /**
     * パスが相対パスであり、親ディレクトリ参照やルート指定を含まないかを判定する。
     * @param file 対象パス
     * @return true:テンポラリディレクトリ内に収まるパス
     */
    private static boolean isRelativeWithoutParentRef(File file)
    {
        if (file.isAbsolute())
        {
            return false;
        }
        // Walks from the full path up through each parent. E.g. a/../b.class has the components
        // b.class, .. and a, and is rejected at the .. component; a component with an empty name
        // is rejected too.
        for (File f = file; f != null; f = f.getParentFile())
        {
            String name = f.getName();
            if (name.length() == 0 || "..".equals(name))
            {
                return false;
            }
        }
        return true;
    }
}
