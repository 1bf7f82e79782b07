/*
 * Extends WebView so that a page's select list can be shown and answered when the view was not
 * created with an Activity context. Such views take focus on touch. Below KitKat, the view also
 * swaps WebView's private message handler for a replacement that catches list-box messages, reads
 * their items by reflection and hands them to a SelectionDialog. Every other message is passed to
 * the original handler. The hook stores the handler field, its owner and the original handler, and
 * setActivity later uses them to put the original handler back after pointing internal context
 * fields at an Activity.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityWebView extends WebView {

	private static final Logger logger = LoggerFactory.getLogger(ActivityWebView.class);

	/**
	 * Set only by the hook installer, to a SelectionDialog. It stays null when the hook could not
	 * be installed.
	 */
	private SelectionCallback callback;

	/**
	 * Reflective handle on the mPrivateHandler field, found either on the view itself or on its
	 * mProvider object.
	 */
	private Field privateHandlerField;

	/**
	 * Object whose mPrivateHandler field holds the handler: either this view or the object in its
	 * mProvider field.
	 */
	private Object privateHandlerOwner;
	/**
	 * Original handler, saved before the replacement is installed; setActivity writes it back.
	 */
	private Handler handler;

	public ActivityWebView(Context context, final Executor executor) {
		super(context);
		// With an Activity context the constructor adds no touch listener and installs no hook.
		if(context instanceof Activity){
			return;
		} else {
			setFocusable(true);
			setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					 // Both press and release request focus if the view lacks it. Returning false
					 // leaves the touch for the WebView to handle normally.
					 switch (event.getAction()) {
				        case MotionEvent.ACTION_DOWN:
				        case MotionEvent.ACTION_UP:
				            if (!v.hasFocus()) {
				                v.requestFocus();
				            }
				            break;
				     }
				     	return false;
				}
			});
			// The handler hook is attempted only on API levels below KitKat.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
				Runnable hookInstaller = new Runnable() {
					
					@Override
					public void run() {
						try {
							// Field order comes from a HashMap and is not defined, so whichever of
							// mPrivateHandler or mProvider is reached first, and leads to an
							// mWebViewCore field, decides where the hook goes.
							for(Field field : collectFields(WebView.class).values()){
								
								if(field.getName().equals("mPrivateHandler")){
									privateHandlerField = field;
									privateHandlerOwner = ActivityWebView.this;
								} else {
									// Fields other than mPrivateHandler and mProvider are skipped.
									if(!field.getName().equals("mProvider")){
										continue;
									}
									
									field.setAccessible(true);
									
									privateHandlerOwner = field.get(ActivityWebView.this);
									
									// On the provider path, the handler field is looked up on the
									// provider's own class hierarchy.
									privateHandlerField = collectFields(privateHandlerOwner.getClass()).get("mPrivateHandler");
								}
								
								Map<String, Field> ownerFields = collectFields(privateHandlerOwner.getClass());
								
								Collections.sort(new ArrayList<Field>(ownerFields.values()), new Comparator<Field>() {
									@Override
									public int compare(Field first, Field second) {
										return first.getName().compareTo(second.getName());
									}
								});
								
								Field webViewCoreField = ownerFields.get("mWebViewCore");
								
								// If the owner has no mWebViewCore field, the loop moves on to the
								// next WebView field without hooking anything.
								if(webViewCoreField != null){
									webViewCoreField.setAccessible(true);
									// The proxy wraps the core object, so the dialog can send the
									// user's choice back to it.
									final WebViewCoreProxy proxy = new WebViewCoreProxy(webViewCoreField.get(privateHandlerOwner));
									
									// BUILD UI
									callback = new SelectionDialog(getContext(), proxy, executor);
									
									privateHandlerField.setAccessible(true);
									
									// The original handler must be read before the field is
									// overwritten, or there would be nothing to forward to or
									// restore.
									handler = (android.os.Handler)privateHandlerField.get(privateHandlerOwner);
								
									
									MainHandler h = new MainHandler(){
		
										@Override
										public void dispatchMessage(Message msg){
											try{
												
												// List-box requests are recognised only by their
												// callback's class name ending in InvokeListBox.
												if(msg.getCallback() != null && msg.getCallback().getClass().getName().endsWith("InvokeListBox")) {
													
													final Runnable invokeListBox = msg.getCallback();
													ArrayList<SelectionItem> newList = new ArrayList<SelectionItem>();
													// Defaults to multiple-choice, but the value is
													// replaced as soon as the mMultiple field is read.
													boolean multi = true;
													
													try {
														final Field mMultiple = invokeListBox.getClass().getDeclaredField("mMultiple");
														mMultiple.setAccessible(true);
														multi = mMultiple.getBoolean(invokeListBox);
														
														final Field containersF = invokeListBox.getClass().getDeclaredField("mContainers");
														
														containersF.setAccessible(true);
														
														Object[] conts = (Object[])containersF.get(invokeListBox);
										
														for(Object container : conts){
															
															Field mString = container.getClass().getDeclaredField("mString");
															Field mEnabled = container.getClass().getDeclaredField("mEnabled");
															Field mId = container.getClass().getDeclaredField("mId");
															mString.setAccessible(true);
															mEnabled.setAccessible(true);
															mId.setAccessible(true);
															
															String str = (String)mString.get(container);
															// mEnabled is read as a boxed int and passed through
															// unchanged into SelectionItem.
															int enabled = (Integer) mEnabled.get(container);
															int idInt = (Integer) mId.get(container);
															
															newList.add(new SelectionItem(str, enabled, idInt));
															
														}
														
														// The dialog opens only if every container field was
														// read. On a reflection error the error is logged,
														// no dialog appears, and the message is not
														// forwarded either.
														callback.onItemsLoaded(newList, multi);
														
													} catch (NoSuchFieldException e) {
														logger.error("ERROR:", e);
														
													} catch (SecurityException e) {
														logger.error("ERROR:", e);
														
													} catch (IllegalArgumentException e) {
														logger.error("ERROR:", e);
														
													} catch (IllegalAccessException e) {
														logger.error("ERROR:", e);
														
													}
													
												} else {
													try {
														// Any message that is not a list-box request goes to
														// the saved handler, so the WebView otherwise
														// behaves as before.
														handler.dispatchMessage(msg);
													} catch (Throwable e) {
														logger.error("ERROR", e);
													}
												}
												
												
											} catch (Throwable e) {
												logger.error("ERROR:", e);
											}
										}
										
									};
									
									privateHandlerField.set(privateHandlerOwner, h);
									
									// Returning after the first install stops the scan, so the
									// handler is replaced at most once.
									return;
								}
							}

							
						} catch (Throwable e) {
							logger.error("ERROR", e);
						}
					}
				};
				
				// Runs the installer at once on the main thread; from any other thread it is
				// posted to the main looper.
				if(Looper.getMainLooper() == Looper.myLooper()){
					hookInstaller.run();
				} else {
					new MainHandler(Looper.getMainLooper()).post(hookInstaller);
				}
			}
			
		}
	}
	
	/**
	 * Walks the fields of it, looking for objects whose class string contains start, and replaces
	 * Context values in their fields with context. For example, with start "CallbackProxy", a
	 * field holding such an object has each of its Context fields replaced, and other objects are
	 * searched further. The seen set holds classes, not instances, so each class is entered at
	 * most once while start is set.
	 */
	public static void setContextRecursively(String start, Object it, Context context, HashSet<Class<?>> seen) throws IllegalAccessException{
		Class<?> clazz = it.getClass();
		logger.debug("setting context 1 " + clazz.getCanonicalName());
		
		seen.add(clazz);
		
		for(Field field : collectFields(clazz).values()){
			
			logger.debug("field " + field.getName());

			field.setAccessible(true);
			Object fieldObj = field.get(it);
			
			if(start !=null){
				// While searching, null fields and fields whose class was already visited are
				// skipped, which bounds the recursion.
				if(fieldObj == null || fieldObj.getClass() == null ||   seen.contains(fieldObj.getClass())){
					continue;
				}
			}
			
			// With start null, only this object's direct Context fields are replaced and there is
			// no deeper recursion.
			if(start == null || fieldObj.getClass().toString().contains(start)){
				if(fieldObj instanceof Context){
					logger.debug("setting context " + field.getName());
					field.set(it, context);
				} else if(start != null){
					setContextRecursively(null, fieldObj, context, seen);
				}
			} else {
				setContextRecursively(start, fieldObj, context, seen);
			}
		}
	}
	
	
	/**
	 * Maps each field name to a Field across the whole class chain. A subclass field wins over a
	 * superclass field of the same name, because superclass entries are added only for names not
	 * already present.
	 */
	private static Map<String, Field> collectFields(Class<?> clazz){
		Map<String, Field> fields = new HashMap<String, Field>();
		
		for(Field field : clazz.getDeclaredFields()){
			fields.put(field.getName(), field);
		}
		if(clazz.getSuperclass() != null){
			for( Map.Entry<String,Field> fieldEntry : collectFields(clazz.getSuperclass()).entrySet()){
				if(!fields.containsKey(fieldEntry.getKey())){
					fields.put(fieldEntry.getKey(), fieldEntry.getValue());
				}
			}
		}
		
		return fields;
	}

	/**
	 * Points WebView's internal context references at activity and restores the original private
	 * handler, which ends list-box interception. Errors in either phase are logged and do not stop
	 * the other phase.
	 */
	public void setActivity(Activity activity) {
		try{
			
			
			// The first pass replaces contexts reachable through any object whose class string
			// contains "CallbackProxy".
			setContextRecursively("CallbackProxy", this, activity, new HashSet<Class<?>>());
			
		} catch(Throwable e){
			logger.error("ERROR", e);
		}

		logger.debug("1");
		try {

			Map<String, Field> fields = collectFields(WebView.class);

			Field mContextF = fields.get("mContext");

			if(mContextF != null){
				mContextF.setAccessible(true);
				mContextF.set(this, activity);

				// Writing the saved handler back removes the replacement installed by the
				// constructor.
				if(privateHandlerField != null && privateHandlerOwner != null && handler != null){
					privateHandlerField.set(privateHandlerOwner, handler);
				}
			}

			Object outterObj = null;

			// Uses the first mProvider or mPrivateHandler field whose object is non-null, then
			// stops at the break. At most one owner object therefore gets its mContext and core
			// context updated.
			for(Field field : fields.values()){
				if(field.getName().equals("mProvider")){
					field.setAccessible(true);
					outterObj = field.get(this);
				} else if(field.getName().equals("mPrivateHandler")){
					outterObj = this;
				}

				if(outterObj == null){
					continue;
				}

				Map<String, Field> fields2 = collectFields(outterObj.getClass());

				Field mContextF2 = fields2.get("mContext");

				if(mContextF2 != null){
					mContextF2.setAccessible(true);
					mContextF2.set(outterObj, activity);

					if(privateHandlerOwner != null && handler != null){
						privateHandlerField.set(privateHandlerOwner, handler);
					}
				}

				// The core object held by the owner gets its own mContext set to the activity as
				// well.
				Field mWebViewCore = fields2.get("mWebViewCore");

				if(mWebViewCore != null){
					mWebViewCore.setAccessible(true);
					Object wvcore = mWebViewCore.get(outterObj);

					if(wvcore != null){
						Map<String, Field> fields3 = collectFields(wvcore.getClass());

						Field wvc = fields3.get("mContext");

						if(wvc != null){
							wvc.setAccessible(true);
							wvc.set(wvcore, activity);
						}
					}
				}

				break;
			}
			logger.debug("4");

		}catch(Throwable e){
			logger.error("ERROR", e);
		}
	}

}
