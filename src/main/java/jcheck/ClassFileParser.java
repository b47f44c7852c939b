package jcheck;

import java.io.File;
import java.io.IOException;

/**
 * クラスファイルを読み取るパーサ
 */
public interface ClassFileParser {
	/**
	 * クラスファイルをパースする
	 * @param file クラスファイル
	 * @return クラス内で使用するクラス名・メソッド名・シグネチャを解析した結果
	 * @exception IOException パースに失敗した場合
	 */
	public ClassMethod[] parse(File file) throws IOException;

	/**
	 * クラスファイルをパースする
	 * @param rawdata クラスファイルの内容
	 * @return クラス内で使用するクラス名・メソッド名・シグネチャを解析した結果
	 * @exception IOException パースに失敗した場合
	 */
	public ClassMethod[] parse(byte[] rawdata) throws IOException;

	/**
	 * クラスファイルをパースする
	 * @param classdata 解析するクラスデータ
	 * @return クラス内で使用するクラス名・メソッド名・シグネチャを解析した結果
	 * @exception IOException パースに失敗した場合
	 */
	public ClassMethod[] parse(ClassData classdata) throws IOException;

	/**
	 * クラスファイルの継承元等をパースする
	 * @param classData 解析するクラスファイル
	 * @exception IOException 解析に失敗した場合
	 */
	public ClassData[] parseAllExtends(ClassData classData) throws IOException;
}
