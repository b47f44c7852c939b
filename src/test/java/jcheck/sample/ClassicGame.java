/*
 * Sample compiled for the parser tests; its expected call sites are three Api.open calls, one
 * Listener.fire call and the implicit Base constructor call.
 */
package jcheck.sample;

/**
 * 検査対象のテスト用アプリ。
 * tableswitch, lookupswitch, wide, long・double定数, インターフェイス呼び出しを含む。
 */
public class ClassicGame extends Base implements Listener {
	long score = 12345678901L;
	double rate = 0.75;

	public void fire(int key){
		score += key;
	}

	void play(Listener l, int key){
		int n = 0;
		switch(key){
		case 1: n = Api.open("a"); break;
		case 2: n = 2; break;
		case 3: n = Api.open("b"); break;
		}
		switch(key){
		case 10: n += Api.open("c"); break;
		case 1000: n--; break;
		case 100000: n++; break;
		}
		// 1000 does not fit iinc's one-byte operand, so this needs wide.
		n += 1000;
		l.fire(n);
	}
}
