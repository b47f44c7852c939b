package jcheck;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * javapコマンド を実行し、指定されたクラスファイルを解析する。
 *
 * javapコマンドの実行が終わらない場合に備え、呼び出し側で
 * タイムアウトを判定できるよう別スレッドで実行する。
 * 
 */
class ProcessRunner extends Thread {
	
	private String[] command;	// 実行するコマンド
	/**
	 * Stays -1 until run ends. It becomes 0 only after exit code 0, or 1 together with failure
	 * when any exception occurs. JavapParser polls it.
	 */
	private int status;	// 実行したコマンドの実行結果 -1:実行中 0:正常終了 1:例外発生
	private Exception failure;	// 発生した例外
	private Vector stdoutLines;	// 標準出力の内容を格納する配列
	private Vector stderrLines;	// 標準エラーの内容を格納する配列

	/**
	 * javapコマンドの終了状態を取得する。
	 *
	 * @return int 終了状態
	 *             -1 実行中
	 *             0  正常終了
	 *             1  例外発生による異常終了
	 */
	int getCode(){
		return status;
	}

	/**
	 * javapコマンドの実行時発生した例外を取得する。
	 *
	 * @return Exception 発生した例外
	 */
	Exception getExp(){
		return failure;
	}

	/**
	 * javapコマンド の標準出力の内容を取得する。
	 *
	 * @return String[] 標準出力の内容
	 */
	String[] getStdMessage(){
		String[] dmy = {};
		return (String[])stdoutLines.toArray(dmy);
	}

	/**
	 * javapコマンド の標準エラーの内容を取得する。
	 *
	 * @return String 標準エラーの内容
	 */
	String getErrMessage(){
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < stderrLines.size(); i++){
			// Lines are joined with no separator between them.
			buf.append( (String)stderrLines.get(i));
		}
		return buf.toString();
	}
	
	/**
	 * javapコマンドを実行し、出力と終了状態を格納する。
	 */
	public void run(){
		Process proc = null;
		try {
			//############################
			// javapコマンド実行
			//############################
			proc = Runtime.getRuntime().exec(command);
			BufferedReader sstr = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			BufferedReader estr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));

			//############################
			// javapコマンド結果取得
			//############################
			String tmp;
			// All of stdout is read before stderr. The stored lines have no line terminators.
			while((tmp = sstr.readLine()) != null)
				stdoutLines.add(tmp);
				
			while((tmp = estr.readLine()) != null)
				stderrLines.add(tmp);

			//############################
			// 正常実行されたかチェック
			//############################
			if(proc.waitFor() != 0){
				// A nonzero exit code becomes an IOException carrying the stderr text, so the
				// caller sees status 1 with that message.
				throw new IOException(
					"javapコマンド実行中にエラーが発生しました。: " + 
					getErrMessage());
			}
			proc.destroy();	// 終了したプロセスのストリームを閉じる
			status = 0;
		} catch(Exception e){
            // On failure the process is destroyed. Errors from destroy are ignored, so failure and
            // status are still set.
            if(proc != null){
                try {
                    proc.destroy();
                } catch(Exception dmy){}
            }
			failure = e;
			status = 1;
		}
	}
    
	/**
	 * ProcessRunner のコンストラクタ。
	 * 
	 * @param parent この ProcessRunner を作り出した JavapParser
	 * @param command 実行する javapコマンドとそのオプション
	 */
	ProcessRunner(JavapParser parent, String[] command){
		super();
		status = -1;
		stdoutLines = new Vector();
		stderrLines = new Vector();

		this.command = command;
	}
}
