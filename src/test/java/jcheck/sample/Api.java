/*
 * Static target whose call sites in ClassicGame the tests count.
 */
package jcheck.sample;

/**
 * テスト用ライブラリ(端末APIの代わり)のクラス
 */
public class Api {
	public static int open(String name){
		return name.length();
	}
}
