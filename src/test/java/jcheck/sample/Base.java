package jcheck.sample;

/**
 * テスト用ライブラリの基底クラス
 */
public abstract class Base {
}
