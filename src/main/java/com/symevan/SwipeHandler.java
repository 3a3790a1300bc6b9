/*
 * Sends a command and waits for its reply: transmit clears the volatile response field, calls
 * send, then checks every 100 ms until notifyData stores a reply or the timeout passes, trying
 * again when nothing arrives. notifyData also hands each registered listener a TYPE_DATA
 * SwipeEvent through onSwipeError.
 */
package com.symevan;

import com.symevan.enums.CardDetected;

import java.util.ArrayList;
import java.util.List;

public class SwipeHandler {
	
	private List<SwipeListener> swipeListeners = new ArrayList<SwipeListener>();
	private boolean connected;
	private int retryCount;
	private int timeoutSeconds;
	private volatile String response;
	private boolean ready;
	private boolean polling;
	private boolean cardPresent;
	
	public void onCardDetected(CardDetected cardDetected){
		
	}
	
	protected void notifyData(String result){
		response = result;
		for(SwipeListener swipeListener:swipeListeners){
			swipeListener.onSwipeError(new SwipeEvent(this,SwipeEvent.TYPE_DATA,result));
		}
	}
	
	public void onEvent(String one, String two){

	}
	
	public void setPolling(boolean active){
		polling = active;
	}
	
	public boolean isReady(){
		return ready;
	}
	
	public void send(String command){
		
	}
	
	public boolean isCardPresent(){
		return cardPresent;
	}
	
	
	// 发送命令并等待应答，超时后重试
	public String transmit(String command) {
		String result = null;
		// Makes retryCount + 1 attempts, each waiting up to timeoutSeconds * 1000 ms in 100 ms
		// steps: retryCount 2 and timeoutSeconds 3 give three tries of up to 3 s each, with 100 ms
		// between failed tries.
		for (int i = (retryCount +1);i>0;i--){
			int delay = 0;
			// Cleared first so a reply left from an earlier command is not taken for this one.
			response = null;
			send(command);
			long start = System.currentTimeMillis();
			// A null command skips the wait entirely.
			while (response == null && command!=null && delay < timeoutSeconds * 1000 ){
				try	{
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// Keeps the interrupt flag set and returns response as it stands.
					Thread.currentThread().interrupt();
					return response;
				}
				delay = delay + 100;
			}
			result = response;
			if(result != null){
				return result;
			}
			else {
				System.out.println("Data: "+command+"=>"+response+" Time:"+(System.currentTimeMillis()-start));
				try	{
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return response;
				}
			}

		}
		return response;
	}
	
	public boolean isConnected(){
		return connected;
	}
}
