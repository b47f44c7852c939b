/*
 * Interface whose fire call in ClassicGame becomes invokeinterface.
 */
package jcheck.sample;

/**
 * テスト用ライブラリのインターフェイス
 */
public interface Listener {
	void fire(int key);
}
