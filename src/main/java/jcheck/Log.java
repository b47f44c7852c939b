/*
 * Writes timestamped, level-tagged log lines through static state shared by every caller: a level,
 * an optional file name, an encoding and a PrintStream. debug, info and warn pass plain messages
 * to writeLog, which adds the prefix and hands the text to writeln, while Throwables go to trace.
 * A message is written only when its level is at least the current one: at INFO, debug calls are
 * dropped and warn calls are written. setLogLevel must come before setFileName, because
 * setFileName does nothing while the level is OFF, and with no stream nothing is ever written.
 */
package jcheck;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.Date;

/**
 * ログ出力。
 * ログレベル・ファイル名・エンコードを指定する。
 * 
 * 実装上の前提は以下となる。
 * 
 * ・複数スレッドからの利用は考慮していない。
 * ・複数JVMからの利用も考慮してない。
 */

public class Log {

	/**
	 * ログ出力を行わない。
	 */
	public static final int OFF		= 0;	// ログ出力を行わない。

	/**
	 * デバックレベルのログを出力する。
	 */
	public static final int DEBUG	= 1;	// デバックレベル

	/**
	 * インフォメーションレベルのログを出力する。
	 */
	public static final int INFO	= 2;	// インフォメーションレベル

	/**
	 * 警告レベルのログを出力する。
	 */
	public static final int WARN	= 3;	// 警告レベル

	/**
	 * ログレベルを設定する
	 */
	public static void setLogLevel(int level){
		// Values outside 0..3 are ignored and the previous level stays.
		if(level >= OFF && level <= WARN){
			LOG_LEVEL = level;
		}
	}

	/**
	 * ログを出力するファイル名を指定する。<br>
	 * ログファイルの書き込み権を確認する。
	 */
	public static void setFileName(String name) throws IOException {
		//############################
		// OFFの場合、なにも処理しない。
		//############################
		if(LOG_LEVEL == OFF)
			return;

		// The stream of an earlier log file is closed before it is replaced.
		if(stream__ != null && stream__ != System.err){
			stream__.close();
		}
		
		//############################
		// nullの場合、標準エラーへ出力する。
		//############################
		if(name == null){
			// A null name sends output to System.err and forgets an earlier run's file.
			fileName__ = null;
			stream__ = System.err;
			return;
		}

		fileName__ = name;

		//############################
		// 出力ファイルの権限を確認する。
		//############################
		File f = new File(fileName__);

		// An existing file must be writable and a missing one is created; either failure throws an
		// IOException after fileName__ has already been set.
		if(f.exists()){
			if(!f.canWrite())
				throw new IOException("ログファイルを上書きできません。");
		} else {
			if(!f.createNewFile())
				throw new IOException("ログファイルを作成できません。");
		}

		// This appending PrintStream uses the platform encoding and is what trace prints stack
		// traces to; writeLog output instead goes through writeln, which opens the file again for
		// each line.
		FileOutputStream	fos = new FileOutputStream(fileName__, true);
		stream__ = new PrintStream(fos);
	}

	/**
	 * ログファイルのエンコードを指定する。<br>
	 * @param encode__ エンコード
	 */
	public static void setEncode(String encode__){
		// Read only by writeln when a file name is set; null means the platform default, and
		// output to System.err ignores it.
		Log.encode__ = encode__;
	}

	/**
	 * 現在のログレベルを返す
	 */
	public static int getLogLevel() {
		return LOG_LEVEL;
	}

	/**
	 * 現在のログ出力するファイル名を返す。
	 */
	public static String getFileName() {
		return fileName__;
	}
	
	public static void debug(Object message){
		if(message instanceof Throwable){
			trace((Throwable)message, DEBUG);
			return;
		}

		writeLog(message.toString(), DEBUG);
	}

	public static void debug(int i){
		debug(Integer.toString(i));
	}

	public static void debug(boolean b){
		debug(new Boolean(b).toString());
	}
		
	public static void info(Object message){
		if(message instanceof Throwable){
			trace((Throwable)message, INFO);
			return;
		}

		writeLog(message.toString(), INFO);
	}

	public static void info(int i){
		info(Integer.toString(i));
	}

	public static void info(boolean b){
		info(new Boolean(b).toString());
	}
			
	public static void warn(Object message){
		if(message instanceof Throwable){
			trace((Throwable)message, WARN);
			return;
		}

		writeLog(message.toString(), WARN);
	}

	public static void warn(int i){
		warn(Integer.toString(i));
	}

	public static void warn(boolean b){
		warn(new Boolean(b).toString());
	}
	
	/**
	 * 現在の日時を取得・編集する。
	 */
	private static String getNow(){
		// Date.toString gives its fixed format in the JVM's default time zone.
		return "[" + new Date().toString() + "]";
	}
	
	/**
	 * 出力用の PrintStream を取得して返す。
	 */
	private static PrintStream getStream() throws IOException{

		return stream__;
	}
	
	/**
	 * ログを出力する。
	 */
	private static void writeLog(String message, int level){
		
		//############################
		// 出力先がnullの時は即終了
		//############################
		if(stream__ == null)
			return;
			
		//############################
		// 出力レベルがLOG_LEVELより低い時は即終了
		//############################
		if(level < LOG_LEVEL || LOG_LEVEL == OFF)
			return;

		//############################
		// ログWrite
		//############################
		String prefix = getNow() + ":" + errStr[level] + ":";
		
		char ichar;

		StringBuffer buff = new StringBuffer();
		buff.append(prefix);
		
		// The prefix is repeated after every newline, so "a\nb" at INFO becomes two lines,
		// "[date]:[INFO]:a" and "[date]:[INFO]:b".
		for(int i = 0; i < message.length(); i++){

			ichar = message.charAt(i);
			
			if(ichar != '\n'){
				buff.append(ichar);
			} else {
				buff.append(ichar).append(prefix);
			}
		}
		
		writeln(buff.toString());
	}

	/**
	 * 例外のログを追記する。
	 * loggingレベルがDEBUG以外の場合は、例外のメッセージのみを出力する。
	 */
	private static void trace(Throwable e, int level){
		
		//############################
		// 出力先がnullの時は即終了
		//############################
		if(stream__ == null)
			return;

		//############################
		// 出力レベルがLOG_LEVELより低い時は即終了
		//############################
		if(level < LOG_LEVEL || LOG_LEVEL == OFF)
			return;

		// Below DEBUG, only the message is logged as one tagged line, and String.valueOf turns a
		// null message into "null". At DEBUG the full stack trace goes straight to stream__,
		// bypassing writeln and encode__.
		if(LOG_LEVEL != DEBUG){
			writeLog(String.valueOf(e.getMessage()), level);
			return;
		}

		PrintStream out = null;
		try {
			out = getStream();
			out.print(getNow());
			out.print(":" + errStr[level] + ":");
			e.printStackTrace(out);
		} catch (Exception e2) {
		} finally {
			if(out != null){
				// The stream is flushed but stays open for later traces. setFileName closes a log
				// file's stream when it is replaced.
				out.flush();
			}
		}
	}
	
	/**
	 * ログを出力する。
	 */
	private static void writeln(String message){
		
		BufferedWriter	out = null;

		//############################
		// 出力先がnullの時は即終了
		//############################
		if(stream__ == null)
			return;

		try{
			// Without a file name stream__ is System.err, which is wrapped here and must stay
			// open. With a file name, a new appending writer in encode__ is opened for this line
			// and closed in finally, so the file is not held open between lines.
			if(fileName__ == null){
				out = new BufferedWriter(new OutputStreamWriter(stream__));
			} else {
				OutputStreamWriter	osw;
				if(encode__ == null){
					osw = new OutputStreamWriter(new FileOutputStream(fileName__, true));
				} else {
					osw = new OutputStreamWriter(new FileOutputStream(fileName__, true), encode__);
				}
					out = new BufferedWriter(osw);
			}
			
			// Write errors, including a file that cannot be opened or an unknown encoding name,
			// are swallowed, so a failed log write does not reach the caller.
			out.write(message, 0, message.length());
			out.newLine();
		}catch(FileNotFoundException e){
		}catch(IOException e){
		}finally {
			try {
				if(out != null){
					out.flush();
					if(stream__ != System.err){
						out.close();
					}
				}
			}catch(Exception e){
			}
		}
	}

	/**
	 * Starting at INFO, debug output is dropped until setLogLevel(DEBUG) is called.
	 */
	private static int	LOG_LEVEL = INFO;			// ログレベル初期値：インフォメーションレベル
	private static String	fileName__ = null;	// ログファイル名
	private static PrintStream	stream__ = null; // ログの出力先ストリーム
	private static String	encode__ = null;			// 出力エンコード

	/** ログの出力時レベルの表示文字列 */
	private static String[]	errStr = { "[OFF]", "[DEBUG]", "[INFO]", "[WARN]" };
}
