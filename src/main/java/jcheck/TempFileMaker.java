package jcheck;

import java.io.File;

/**
 * TempFileProducerによって割り振られたワークディレクトリからファイルを作成します。<br/>
 * <br/>
 * TempFileMaker is a class to create a Temporary file from the workdirectory, which is responded from TemporaryFileProducer.
 */
public class TempFileMaker {

	/** temporary file has base path of this instance. */
	private File base;
	
	/**
	 * create instance represents temporary directory.
	 * @param root root working directory.
	 * @param tstamp timestamp for directory name.
	 * @param num magic number for directory name.
	 */
	TempFileMaker(File root, long tstamp, int num){
		// Resolves to root/num/tstamp, the directory created by TempFileProducer.
		base = new File(root, Integer.toString(num));
		base = new File(base, Long.toString(tstamp));
		// deleteOnExit removes only empty directories. Files registered later are deleted earlier,
		// which empties this directory first.
		if(Log.getLogLevel() != Log.DEBUG){//ログレベルが1のときは、作成したテンポラリファイルを終了時に削除しない。
			base.deleteOnExit();
		}
	}
	
	/**
	 * create new temporary file from this instance.
	 * @param file original file.
	 * @return new temporary file.
	 */
	public File getTmpFile(File file){
		// The file's path is appended under base. Parent directories are not created here.
		File nf = new File(base, file.toString());
		if(Log.getLogLevel() != Log.DEBUG){
			nf.deleteOnExit();
		}
		return nf;
	}
	
}
