/*
 * Runs the javap command on one class and turns its bytecode listing into ClassMethod records, one
 * for each distinct invoked method. Each public parse builds or takes a ClassData, and execJavap
 * turns it into a javap command line. The command is run on a ProcessRunner thread that is polled
 * for about six seconds. Output lines holding an invoke opcode are cut down to a signature and
 * merged by signature with a count. setTempFileMaker and setJavapOptions must be called before
 * parsing, since execJavap reads maker, javap_url and bootcp.
 */
package jcheck;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * クラスファイルを解析する為に javap を使用する。
 *
 */
class JavapParser implements ClassFileParser {
    
    /** 
     * マスターテンプファイル作成クラス
     */
    private TempFileMaker maker = null;

    /** 
     * javap のパス
     */
    private String javap_url = null;

    /** 
     * 終了確認の待ち時間（ミリ秒）
     */
    static final long TIM_LOOP = 200L;

    /** 
     * 繰り返し最大回数
     */
    static final int  MAX_LOOP  = 30;
    
    /** 
     * ブートクラスパス
     */
    private String bootcp = null;

    /**
     * パーサを初期化する。
     * 
     * @param maker マスターテンプファイル作成クラス
     */
    void setTempFileMaker(TempFileMaker maker){
        this.maker = maker;
    }

    /**
     * javap へのオプション指定を設定する。
     * 
     * @param javap_url javap のパス
     * @param bootcp ブートクラスパス 
     */
    void setJavapOptions(String javap_url, String bootcp){
        this.javap_url = javap_url;
        this.bootcp    = bootcp;
    }
        
    /** 
     * javap の出力行がメソッド呼び出しか否かを判定する。
     */
   private boolean isCall(String target){
      // Blank lines are rejected first; otherwise a line counts when it contains any of the four
      // opcode names in call, each padded with a space on both sides.
      if(target.trim().length() == 0) return false;
      for(int i = 0; i < call.length; i++){
         if((target.indexOf(call[i])) != -1) return true;
      }
      return false;
   }

   /** 
    * javap の出力行から最後の「>」の直前までのテキストを取得する。
    */
   private String getAllSignature(String target){
      if(null == target || 0 == target.length())
         return "";

      // idx below 1 covers a line with no '>' (-1) and one whose only '>' is its first character.
      // The loop then walks back to the previous space, so "x y.z(int)>" collects ")tni(z.y", and
      // reversing it gives "y.z(int)".
      int idx = target.lastIndexOf(">");   
      if(idx < 1) return "";

      char ch;
      StringBuffer buf = new StringBuffer();
      for(int i = idx - 1; i >= 0; i--){
         ch = target.charAt(i);
         if(ch == ' ') break;
         buf.append(ch);
      }

      return buf.reverse().toString();
   }

   /**
    * 既に同じシグネチャのメソド情報が格納されている場合は追加せず、件数を加算する。
    */
   private void add(ClassMethod target, Vector org){
      ClassMethod data;
      // A linear search by signature text: on a match the stored record gains one and target is
      // dropped, so the Vector holds each signature once, in the order first seen.
      for(int i = 0; i < org.size(); i++){
         data = (ClassMethod)org.get(i);
         if(data.getAllSignature().equals(target.getAllSignature())){
            data.addCount(1);
            return ;
         }
      }

      org.add(target);
   }
   private ClassMethod[] parse(String[] src){
      Vector arr = new Vector();
      for(int i = 0; i < src.length; i++){
         // 該当するコードか否かを判断する。
         if(!isCall(src[i]))
            continue;
         Log.debug(src[i]);

         ClassMethod data = new ClassMethod(
            getAllSignature(src[i]));
         // Each matching line adds one, either to this new record or, through add, to the earlier
         // record with the same signature.
         data.addCount(1);
         add(data, arr);
      }
      return (ClassMethod[])arr.toArray(new ClassMethod[0]);
   }

   private String[] makeCommand(
      String javaclass, String classpath, String bootcp, String obj){

      return new String[]{
          javaclass,
          "-c",
          "-b",
          "-private",
          "-classpath",
          classpath,
          "-bootclasspath",
          bootcp,
          obj, 
      };
    }

    private String[] execJavap(ClassData target) throws IOException {
        try {
            //############################
            // 実行に使用する opt を作成する。
            //############################
            File clp = maker.getTmpFile(new File(""));
            String cnm = target.getClassFullName();

            // The suffix is cut only when ".class", in any case, ends the name: "a.b.C.class"
            // becomes "a.b.C", while "a.b.classes.C" is kept because its match is not at the end.
            int idx = cnm.toLowerCase().lastIndexOf(".class");
            if(idx != -1 && idx + 6 == cnm.length())
                cnm = cnm.substring(0, idx);

            String[] opt = makeCommand(
                javap_url, clp.toString(), bootcp, cnm);

            ProcessRunner runner = new ProcessRunner(this, opt);
            (new Thread(runner)).start();

            //##########################
            // rutine 実行、正常 or Exception or timeout で復帰する
            //##########################
            for(int i = 0; i < MAX_LOOP; i++){
                // The runner is polled 30 times, 200 ms apart, giving javap about six seconds; the
                // loop leaves early once the status is no longer -1.
                Thread.sleep(TIM_LOOP);
                Thread.yield();
                if(runner.getCode() != -1)
                    break;
            }

            //##########################
            // 正常な実行結果として取得されたか確認
            //##########################
            int ret = runner.getCode();
            // -1 after the loop means javap is still running. 1 means run caught an exception,
            // which is rethrown; an IOException passes through the first catch unchanged, and any
            // other exception is wrapped by the second.
            if(ret == -1)
                throw new IOException(
                    "javapコマンド実行中にタイムアウトしました。" +
                    "コマンドを終了できません。");
            else if(ret == 1)
                throw runner.getExp();

            return runner.getStdMessage();
        } catch(IOException e){
            throw e;
        } catch(Exception e){
            throw new IOException(
                "javapコマンド実行中にエラーが発生しました。: " + 
                e.getMessage());
        }
    }

    /**
     * 指定されたクラスファイルを解析して使用されるインスタンスメソドを
     * クラスメソド へ変換して取得する。
     * 
     * @param clspath クラスファイルパス
     * @return ClassMethod インスタンスメソドを ClassMethod へ変換した結果
     * @exception java.io.IOException システムエラー
     */
    public ClassMethod[] parse(File clspath) throws IOException {
        ClassData cls = new ClassData();
        cls.setData(clspath);
        cls.parse();

        return parse(cls);
    }

    /**
     * 指定されたクラスファイルを解析して使用されるインスタンスメソドを
     * クラスメソド へ変換して取得する。
     * 
     * @param clsdata クラスファイルのデータ
     * @return ClassMethod インスタンスメソドを ClassMethod へ変換した結果
     * @exception java.io.IOException システムエラー
     */
    public ClassMethod[] parse(byte[] clsdata) throws IOException {
        ClassData cls = new ClassData();
        cls.setData(clsdata);
        cls.parse();
        return parse(cls);
    } 

    /**
     * クラスデータを解析して取得する。
     * 
     * @param data クラスデータ
     * @return ClassMethod 解析結果
     * @exception java.io.IOException システムエラー
     */
    public ClassMethod[] parse(ClassData data) throws IOException {
        return parse(execJavap(data));
    }

    /**
     * クラスファイルの継承を含めた構造を取得する。
     * このパーサでは常に空の配列を返す。
     * 
     * @param data クラスファイル
     * @exception java.io.IOException システムエラー
     */
    public ClassData[] parseAllExtends(ClassData data) throws IOException {
        return new ClassData[]{};
    }

    private static String[] call = { 
        " invokeinterface ", 
        " invokespecial ", 
        " invokestatic ", 
        " invokevirtual "};
}
