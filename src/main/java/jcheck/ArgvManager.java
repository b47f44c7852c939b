/*
 * Parses the program's command-line arguments into a table of option values. The constructor trims
 * each argument, looks up the first occurrence of every known option name, and decides how much to
 * consume. The flags -plane, -html and -code are stored as "set". Every other option takes the
 * following argument as its value. Any argument left unconsumed makes construction fail, and the
 * getters then read the table through fixed positions in keys.
 */
package jcheck;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * メイン引数管理クラス
 */
public class ArgvManager {
	/**
	 * Option name to value, or to "set" for the three flags; options not given have no entry, so
	 * their getters return null.
	 */
	private Hashtable params = null;
	/**
	 * Copy of the arguments with tabs turned into spaces and the ends trimmed; getValue and
	 * findKey both search this copy.
	 */
	private String[] argv = null;

	/**
	 * パラメータの値を取得する
	 * @param key パラメータの名前
	 * @return パラメータの値
	 */
	private String getValue(String key){
		if(key == null){
			return null;
		}
		// Only the first exact match counts. For {"-loglv","3"} it returns "3". For
		// {"-loglv","-html"} the next element is itself a known option, so it returns null, as it
		// also does when key is the last element.
		for (int i=0;i<argv.length;i++){
			if (argv[i].equals(key) && (i<argv.length-1)){
				// 次の要素がキーならエラー
				for(int k=0; k<keys.length;k++){
					if(argv[i+1].equals(keys[k])){
						return null;
					}
				}
				return argv[i+1];
			}
		}
		return null;
	}

	/**
	 * キーを検索する
	 * @param key キーの名前
	 * @return 見つかったキーの位置, 見つからなかった場合は-1
	 */
	private int findKey(String key){
		if(key == null){
			return -1;
		}
		// Returns the first index only, so later copies of a repeated option stay unconsumed and
		// the constructor rejects them.
		for (int i=0;i<argv.length;i++){
			String key2 = argv[i].replace('\t',' ').trim();
			if (key.equals(key2)){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Throws IOException when a value option has no value, or when an argument is neither a known
	 * option nor a consumed value. keys and the index fields are instance initializers, so they
	 * are set before this body runs.
	 */
	public ArgvManager(String[] args) throws IOException{
		argv = new String[args.length];
		for(int i=0; i<args.length;i++){
			String str = args[i].replace('\t',' ').trim();
			argv[i] = str;
		}
		// One flag per argument, set once it is used as an option name or as the value after one.
		boolean[] used = new boolean[argv.length];
		params = new Hashtable();
		for(int i=0; i<keys.length;i++){
			int index = findKey(keys[i]);
			if(index != -1){
				if(i==index_html || i==index_plane || i==index_code){
					params.put(keys[i],"set");
					used[index] = true;
				}else{
					used[index] = true;
					String value = getValue(keys[i]);
					if(value != null){
						params.put(keys[i],value);
						// getValue matched the same first occurrence findKey found, so the value
						// is at index+1. Example: {"-loglv","1","-loglv","2"} marks 0 and 1,
						// leaves 2 and 3 unused, and the loop below throws for "-loglv".
						used[index+1]=true;
					}else{
						throw new IOException(keys[i]+"オプションに値が設定されていません。");
					}
				}
			}
		}
		for(int i=0;i<used.length;i++){
			if(!used[i]){
				throw new IOException(argv[i]+" は不正なパラメータです。そのようなオプションは存在しません。");
			}
		}
	}

	/**
	 * Jadファイルの場所をURLで指定
	 * @return Jadファイルの場所(URL)
	 */
	public String getJadFileURL(){
		return (String)params.get(keys[index_jadurl]);
	}

	/**
	 * Jarファイルの場所をURLで指定
	 * @return Jarファイルの場所(URL)
	 */
	public String getJarFileURL(){
		return (String)params.get(keys[index_jarurl]);
	}

	/**
	 * 署名データベースの場所
	 * @return 署名データベースの場所(URL)
	 */
	public String getSignatureURL(){
		return (String)params.get(keys[index_sigfile]);
	}

	/**
	 * コンビネーションDBファイルの場所をURLで指定
	 * @return コンビネーションDBファイルの場所(URL)
	 */
	public String getCombinationURL(){
		return (String)params.get(keys[index_comfile]);
	}

	/**
	 * TempFileMakerインスタンスを取得する
	 * @return TempFileMakerインスタンス
	 */
	public TempFileMaker getTempFileMaker() throws IOException{
	    String dir = (String)params.get(keys[index_tmpdir]);
	    // Null when -tmpdir was not given; otherwise the maker is built by TempFileProducer for
	    // that directory.
	    return (dir == null) ? null : TempFileProducer.createTempFileMaker(new File(dir));
	}

	/**
	 * 署名検証結果の出力ファイルを指定
	 * @return 署名検証結果の出力ファイル名
	 */
	public String getSigOutFilename(){
		return (String)params.get(keys[index_sigout]);
	}

	/**
	 * コンビネーション検査結果の出力ファイルを指定
	 * @return コンビネーション検査結果の出力ファイル名
	 */
	public String getComOutFilename(){
		return (String)params.get(keys[index_comout]);
	}

	/**
	 * ログレベルを取得する
	 * @return ログのレベル
	 */
	public String getLogLevel(){
		return (String)params.get(keys[index_loglv]);
	}

	/**
	 * ログファイル出力先を取得する
	 * @return ログファイルの出力先
	 */
	public String getLogFile(){
		return (String)params.get(keys[index_logfile]);
	}

	/**
	 * 出力書式の種別を取得する．-htmlが含まれている場合は"text/html"を返し、それ以外は"text/plane"を返す
	 * @return 書式種別
	 */
	public String getResultType(){
		String str = (String)params.get(keys[index_html]);
		// Only -html changes the result; -plane is recorded but not read here, so with or without
		// it the answer is "text/plane".
		String ret = "text/plane";
		if("set".equals(str)) {
			ret = "text/html";
		}
		return ret;
	}

	public String getJavapURL(){
		return (String)params.get(keys[index_javap]);
	}

	public String getBootClassPath(){
		return (String)params.get(keys[index_bootcls]);
	}

	public String getJadSizeMax(){
		return (String)params.get(keys[index_jadsize]);
	}
	public String getJarSizeMax(){
		return (String)params.get(keys[index_jarsize]);
	}
	public String getRmsSizeMax(){
		return (String)params.get(keys[index_rmssize]);
	}
	public String getTotalSizeMax(){
		return (String)params.get(keys[index_totalsize]);
	}

	public String getSeqSignatureURL(){
		return (String)params.get(keys[index_seqsigfile]);
	}
	public String getSeqCombinationURL(){
		return (String)params.get(keys[index_seqcomfile]);
	}
	public String getSeqListURL(){
		return (String)params.get(keys[index_seqlistfile]);
	}
	public String getSeqJarURL(){
		return (String)params.get(keys[index_seqjarfile]);
	}

	public String getStubLibURL(){
		return (String)params.get(keys[index_libfile]);
	}

	public String getGeneration(){
		return (String)params.get(keys[index_generation]);
	}
	public String getDomainName(){
		return (String)params.get(keys[index_domain]);
	}
	public String getMessageLevel(){
		return (String)params.get(keys[index_msglv]);
	}

	public boolean isAddingCode(){
		String str = (String)params.get(keys[index_code]);
		if(str==null){
			return false;
		}
		return str.equals("set");
	}

	/* パラメータ名の一覧 */
	private String[] keys = {
		"-jadfile",
		"-jarfile",
		"-sigfile",
		"-comfile",
		"-sigout",
		"-comout",
		"-loglv",	// ログレベル
		"-logfile",	// ログ出力先
		"-plane",
		"-html",
		"-tmpdir",
		"-javap",
		"-bootcls",
		"-jadsize",		//JADファイルサイズ上限
		"-jarsize",		//JARファイルサイズ上限
		"-rmssize",		//RMSファイルサイズ上限
		"-totalsize",	//JAR+RMSのファイルサイズ上限

		"-seqsigfile",
		"-seqcomfile",
		"-seqlistfile",
		"-seqjarfile",

		"-libfile",

		// 世代情報
		"-generation",
		// ドメイン情報
		"-domain",
		// メッセージレベル
		"-msglv",
		"-code",
	};

	/**
	 * Each index_ value is its option's position in keys, so reordering or inserting keys means
	 * updating these numbers; the constructor's flag test relies on index_html, index_plane and
	 * index_code.
	 */
	private int index_jadurl = 0;
	private int index_jarurl = 1;
	private int index_sigfile = 2;
	private int index_comfile = 3;
	private int index_sigout = 4;
	private int index_comout = 5;
	private int index_loglv = 6;
	private int index_logfile = 7;
	private int index_plane = 8;
	private int index_html = 9;
	private int index_tmpdir= 10;
	private int index_javap = 11;
	private int index_bootcls = 12;
	private int index_jadsize = 13;
	private int index_jarsize =14;
	private int index_rmssize =15;
	private int index_totalsize =16;

	private int index_seqsigfile =17;
	private int index_seqcomfile =18;
	private int index_seqlistfile =19;
	private int index_seqjarfile =20;
	private int index_libfile =21;
	private int index_generation =22;
	private int index_domain =23;
	private int index_msglv =24;
	private int index_code =25;
}
