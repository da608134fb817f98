/*
 * Keeps one stack of ad views per SDK type in a static map that lives for the process, so push,
 * pop, lookup and removal for one SDK type never touch another type's stack. A stack is created
 * only on the first push for its type; the other methods return null or do nothing while a type
 * has no stack. getAllAdViewStack flattens every stack into one list, and bringAdViewToFront uses
 * that list to raise a single full-screen view on the main thread.
 */
package jp.valdelix.sdk.common.adview;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Stack;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;

/**
 * <p>
 * 広告枠の表示スタックのユーティリティクラスです
 * </p>
 * 
 */
public class ValdelixAdViewUtils {

	/**
	 * Key is the SDK type; value is that type's views, with the most recently pushed on top.
	 */
	private static  Map<ValdelixConstsForSDK.SdkType,Stack<ValdelixAdViewCore>> adViewStackHash = new HashMap<ValdelixConstsForSDK.SdkType,Stack<ValdelixAdViewCore>>();

	/**
	 * 広告枠表示スタックにプッシュ
	 * @param sdkType SDKTYPE
	 * @param adView 広告枠
	 */
	public static void adViewStackPush(ValdelixConstsForSDK.SdkType sdkType,ValdelixAdViewCore adView){
		Stack<ValdelixAdViewCore> adViewStack = adViewStackHash.get(sdkType);
		if(adViewStack == null){
			// Only place a stack is created; the put below stores it the first time and re-stores
			// the same object after that.
			adViewStack = new Stack<ValdelixAdViewCore>();
		}
		adViewStack.push(adView);
		adViewStackHash.put(sdkType, adViewStack);
	}
	
	/**
	 * 広告枠表示スタックからポップして先頭要素を返す
	 * @param sdkType SDKTYPE
	 * @return ValdelixAdViewCore 広告枠
	 */
	public static ValdelixAdViewCore adViewStackPop(ValdelixConstsForSDK.SdkType sdkType){
		ValdelixAdViewCore adView = null;
		try{
			Stack<ValdelixAdViewCore> adViewStack = adViewStackHash.get(sdkType);
			if(adViewStack == null){return null;}
			// Stack.pop throws EmptyStackException on an empty stack; the catch swallows it, so an
			// empty stack also yields null.
			adView = adViewStack.pop();
		}catch(Exception e){}
		
		return adView;
	}
	
	/**
	 * 広告枠表示スタックの中の指定オブジェクトを取得
	 * @param sdkType SDKTYPE
	 * @param RequestCode RequestCode
	 * @return ValdelixAdViewCore 広告枠
	 */
	public static ValdelixAdViewCore adViewStackGet(ValdelixConstsForSDK.SdkType sdkType,String RequestCode){
		ValdelixAdViewCore adView = null;
		try{
			Stack<ValdelixAdViewCore> adViewStack = adViewStackHash.get(sdkType);
			if(adViewStack == null){return null;}
			// Stack iterates bottom to top, so the earliest pushed view with a matching code wins.
			// Views with a null container or null code are skipped, and a null RequestCode never
			// matches because equals(null) is false.
			for(ValdelixAdViewCore _adView : adViewStack){
				if(_adView == null){continue;}
				if(_adView.getValdelixListenerContainer() == null){continue;}
				if(_adView.getValdelixListenerContainer().getadRequestCode() == null){continue;}
				
				if(_adView.getValdelixListenerContainer().getadRequestCode().equals(RequestCode)){
					adView = _adView;
					break;
				}
			}
		}catch(NoSuchElementException e){}
		
		return adView;
	}
	
	/**
	 * 広告枠表示スタックから指定広告枠を削除
	 * @param sdkType SDKTYPE
	 * @param adView 広告枠
	 */
	public static void adViewStackRemove(ValdelixConstsForSDK.SdkType sdkType,ValdelixAdViewCore adView){
		Stack<ValdelixAdViewCore> adViewStack = adViewStackHash.get(sdkType);
		if(adViewStack == null){return;}

		// Stack.remove deletes only the first equal entry, so a view pushed twice still has one
		// copy left.
		adViewStack.remove(adView);
		adViewStackHash.put(sdkType, adViewStack);
	}
	
	/**
	 * 広告枠表示スタックから指定広告枠を削除した後、まだ残っているかを検索
	 * @param sdkType SDKTYPE
	 * @param adView 広告枠
	 */
	public static ValdelixAdViewCore adViewStackSearch(ValdelixConstsForSDK.SdkType sdkType,ValdelixAdViewCore adView){
		Stack<ValdelixAdViewCore> adViewStack = adViewStackHash.get(sdkType);
		if(adViewStack == null){return null;}
		// This overload mutates the stack: it drops one occurrence, then reports whether another
		// copy remains.
		adViewStack.remove(adView);
		// search gives the 1-based distance from the top, or -1 if absent. Example: a view pushed
		// twice leaves one copy after the remove, search returns a positive value, and the view is
		// returned; pushed once gives -1 and null.
		int n = adViewStack.search(adView);

		if(n<0){
			return null;
		}
		return adView;
	}
	
	/**
	 * 広告枠表示スタックで指定クラスがあるかを検索
	 * @param sdkType SDKTYPE
	 * @param adViewClass 広告枠のクラス
	 */
	public static ValdelixAdViewCore adViewStackSearch(ValdelixConstsForSDK.SdkType sdkType,Class<? extends ValdelixAdViewCore> adViewClass){
		Stack<ValdelixAdViewCore> adViewStack = adViewStackHash.get(sdkType);
		if(adViewStack == null){return null;}

		Iterator<ValdelixAdViewCore> i = adViewStack.iterator();
		while(i.hasNext()){
			ValdelixAdViewCore _adView = i.next();
			// Exact class comparison, so a subclass of adViewClass does not match; the first match
			// from the bottom is returned.
			if(_adView.getClass() == adViewClass){
				return _adView;
			}
		}
		return null;
	}

	/**
	 * 広告枠表示スタックを全スタックから取得
	 * @return List 広告枠配列
	 */
	public static List<ValdelixAdViewCore> getAllAdViewStack(){
		List<ValdelixAdViewCore> adViewList = new ArrayList<ValdelixAdViewCore>();
		// Stacks are taken in HashMap order, which is unrelated to push time; within each stack
		// the order is bottom to top.
		for(Iterator<Stack<ValdelixAdViewCore>> iterator = adViewStackHash.values().iterator(); iterator.hasNext();){
			adViewList.addAll(iterator.next());
		}

		return adViewList;
	}
	
	/**
	 * フルスクリーンモードの広告をViewの一番上に表示
	 */
	public static void bringAdViewToFront(){
		
		List<ValdelixAdViewCore> adViewList = getAllAdViewStack();
		for(ValdelixAdViewCore adView : adViewList){
			
			// Only the first full-screen view in the flattened list is raised, because of the
			// break; with several, which one depends on map order.
			if(adView.isFullScreen()){
				final ValdelixAdViewCore adViewH = adView;
				// Posts to the main looper so the view change runs on the UI thread even when this
				// is called from another thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
				    @Override
				    public void run() {
				    	adViewH.bringAdViewToFront();
				    }
				});
				break;
			}
		}
	}
	

}
