/*
 * Packs many unrelated callback roles into one class. The int kind is fixed at construction and
 * picks which branch a shared method such as accept, c, get, r or toString runs. Each constructor
 * sets kind and target for its role, and each method casts target to the type its role needs, so a
 * method used on a dispatcher built for another role fails on that cast. Some instances nest:
 * buildComponent wraps the application Context in a kind 19 dispatcher, which a kind 17 dispatcher
 * then reads through get.
 */
package app.compat;

import a6.p_2;
import a6.rc;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.ContentInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.biometric.i0_2;
import androidx.biometric.j0_2;
import androidx.biometric.l0_2;
import androidx.core.view.d2_2;
import androidx.core.view.e2_2;
import androidx.core.view.g2_2;
import androidx.core.view.h2_2;
import androidx.fragment.app.b0_2;
import androidx.fragment.app.r0_2;
import androidx.fragment.app.s_2;
import androidx.fragment.app.v0_2;
import androidx.lifecycle.c0_2;
import androidx.profileinstaller.ProfileInstallReceiver;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProxyBillingActivityV2;
import com.getcapacitor.MessageHandler;
import com.google.android.gms.common.api.internal.u_2;
import com.google.android.gms.identitycredentials.GetCredentialRequest;
import com.google.android.gms.internal.play_billing.r_2;
import com.google.android.gms.internal.play_billing.t_2;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CountDownLatch;

import k.d0_2;
import k.w_2;

import l.d3_2;
import l.g1_2;
import l.w2_2;

import n2.e1_2;
import n2.g0_2;
import n2.h0_2;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;

import v5.k1_2;
import v5.l1_2;

public final class CallbackDispatcher implements WebMessageListenerBoundaryInterface, c0_2, androidx.core.view.e_2, d.b_2, g1_2, w2_2, j4.b_2, i6.f_2, i6.e_2, i6.c_2, w_2, l.m_2, l2.b_2, u_2, e1_2
{
    public final int kind;
    /**
     * The object the current role acts on; its type depends on kind and is cast without any prior
     * check.
     */
    public Object target;

    /**
     * Sets only kind; target stays null until a caller assigns it, as onPostMessage does for each
     * port wrapper.
     */
    public CallbackDispatcher(int paramInt, boolean param)
    {
        kind = paramInt;
    }

    /**
     * Valid only on a kind 4 instance, whose target is the wrapped ContentInfo.
     */
    @Override
    public ClipData a()
    {
        return ((ContentInfo)target).getClip();
    }

    /**
     * Both branches make the same synchronous binder call on a Google Play services client. Kind
     * 23 sends the m5.w_2 request held in target, and any other kind sends a GetCredentialRequest.
     * object2 is the completion source that the callback binder is built around.
     */
    @Override
    public void accept(Object object, Object object2)
    {
        try
        {
            switch (kind)
            {
                case 23:
                {
                    k1_2 client = (k1_2)object;
                    i6.j_2 completionSource = (i6.j_2)object2;
                    l5.b_2 callback = new l5.b_2(completionSource);
                    l1_2 service = (l1_2)client.getService();
                    m5.w_2 request = (m5.w_2)target;
                    // getClass() throws a NullPointerException if the service is null, before any
                    // parcel is obtained.
                    service.getClass();
                    Parcel parcel = Parcel.obtain();
                    // The interface token must come first so the remote side can match the
                    // descriptor. The callback binder, a non-null marker of 1 and the request's
                    // fields then follow in that order.
                    parcel.writeInterfaceToken(service.h);
                    int binderHelperFlag = v5.j_2.a;
                    parcel.writeStrongBinder(callback);
                    parcel.writeInt(1);
                    request.writeToParcel(parcel, 0);
                    Parcel parcel2 = Parcel.obtain();
                    try
                    {
                        // Transaction code 1 with flags 0 is a blocking call whose reply lands in
                        // parcel2.
                        service.g.transact(1, parcel, parcel2, 0);
                        // Rethrows any exception the remote side wrote into the reply.
                        parcel2.readException();
                    }
                    finally
                    {
                        // Both parcels go back to the pool even when transact or readException
                        // throws.
                        parcel.recycle();
                        parcel2.recycle();
                    }
                    break;
                }

                default:
                {
                    GetCredentialRequest request = (GetCredentialRequest)target;
                    o5.d_2 client = (o5.d_2)object;
                    i6.j_2 completionSource = (i6.j_2)object2;
                    o5.e_2 callback = new o5.e_2(completionSource);
                    o5.c_2 serviceInterface = (o5.c_2)client.getService();
                    o5.a_2 service = (o5.a_2)serviceInterface;
                    service.getClass();
                    Parcel parcel2 = Parcel.obtain();
                    // Same layout as kind 23, with the identity credential service descriptor as
                    // the token.
                    parcel2.writeInterfaceToken("com.google.android.gms.identitycredentials.internal.IIdentityCredentialService");
                    int binderHelperFlag = w5.a_2.a;
                    parcel2.writeStrongBinder(callback);
                    parcel2.writeInt(1);
                    request.writeToParcel(parcel2, 0);
                    Parcel parcel = Parcel.obtain();
                    try
                    {
                        service.g.transact(1, parcel2, parcel, 0);
                        parcel.readException();
                    }
                    finally
                    {
                        parcel2.recycle();
                        parcel.recycle();
                    }
                    break;
                }
            }
        }
        catch (Throwable thrown)
        {
            // Passes RemoteException and other checked failures up unchecked, since accept
            // declares none; the throw keyword only satisfies the compiler, because
            // rethrowUnchecked never returns normally.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * For a d0_2 item it first calls c(false) on what z.k() returns. It then forwards the same
     * call to the o callback of the l.j_2 target, and does nothing more when o is null.
     */
    @Override
    public void b(k.l_2 item, boolean param)
    {
        if (item instanceof d0_2)
            ((d0_2)item).z.k().c(false);
        w_2 next = ((l.j_2)target).o;
        if (next != null)
            next.b(item, param);
    }

    /**
     * Delivers an activity result. Kind 7 routes it to a fragment through the FragmentManager's
     * pending launch records. Other kinds pass the outcome to the billing proxy activity's
     * ResultReceiver and finish that activity.
     */
    @Override
    public void c(Object resultData)
    {
        switch (kind)
        {
            case 7:
                d.a_2 response = (d.a_2)resultData;
                v0_2 fragmentManager = (v0_2)target;
                // pollLast takes the most recently recorded launch; on an empty deque it returns
                // null, which only logs a warning and drops the result.
                r0_2 entry = (r0_2)fragmentManager.F.pollLast();
                if (entry == null)
                {
                    Log.w("FragmentManager", "No Activities were started for result for " + this);
                }
                else
                {
                    String who = entry.k;
                    int requestCode = entry.l;
                    // The record holds the fragment's who string rather than the fragment itself,
                    // so a fragment that can no longer be found only produces a warning.
                    b0_2 fragment = fragmentManager.c.g(who);
                    if (fragment == null)
                        Log.w("FragmentManager", "Activity result delivered for unknown Fragment " + who);
                    else
                        fragment.s(requestCode, response.k, response.l);
                }
                break;

            default:
                ProxyBillingActivityV2 activity = (ProxyBillingActivityV2)target;
                response = (d.a_2)resultData;
                activity.getClass();
                Intent data = response.l;
                int resultCode = response.k;
                Bundle extras = data == null ? null : data.getExtras();
                // -1 is Activity.RESULT_OK. Any other code, cancellation included, adds error
                // reason 134 and a detail message, creating the Bundle first if the intent had no
                // extras.
                if (resultCode != -1)
                {
                    if (extras == null)
                        extras = new Bundle();
                    t_2.h("ProxyBillingActivityV2", "External offer flow finished with resultCode: " + resultCode);
                    extras.putInt("INTERNAL_LOG_ERROR_REASON", 134);
                    extras.putString("INTERNAL_LOG_ERROR_ADDITIONAL_DETAILS", "External offer flow finished with error resultCode: " + resultCode);
                }
                // The code sent to the receiver comes from the result Intent through t_2.e, not
                // from resultCode.
                int billingResponse = t_2.e("ProxyBillingActivityV2", data).a;
                ResultReceiver resultReceiver = activity.q;
                if (resultReceiver != null)
                    resultReceiver.send(billingResponse, extras);
                else
                    t_2.h("ProxyBillingActivityV2", "External offer flow result receiver is null");
                if (billingResponse != 0)
                    t_2.h("ProxyBillingActivityV2", "External offer flow finished with billing responseCode: " + billingResponse);
                // The proxy activity is finished in every case, even when no receiver was set.
                activity.finish();
                break;
        }
    }

    /**
     * Left edge minus the decoration inset and the left margin; for left 100, inset 8 and margin 4
     * this gives 88.
     */
    @Override
    public int d(View view)
    {
        h0_2 p = (h0_2)view.getLayoutParams();
        return view.getLeft() - ((h0_2)view.getLayoutParams()).b.left - p.leftMargin;
    }

    /**
     * e, j and q all count down the latch made by the kind 18 constructor. With its count of 1,
     * the first call releases any waiting thread and later calls have no effect.
     */
    @Override
    public void e(Object param)
    {
        ((CountDownLatch)target).countDown();
    }

    /**
     * Returns false without forwarding when the item is the container's own m. Otherwise
     * getClass() on item.A throws if A is null, and the result comes from the o callback, or is
     * false when there is none.
     */
    @Override
    public boolean f(k.l_2 item)
    {
        l.j_2 container = (l.j_2)target;
        if (item == container.m)
            return false;
        ((d0_2)item).A.getClass();
        container.getClass();
        w_2 next = container.o;
        if (next != null)
            return next.f(item);
        return false;
    }

    @Override
    public void g()
    {
        // Only logs; no state changes.
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    /**
     * Kind 17 expects target to be another dispatcher whose own target is a Context, as
     * buildComponent sets up, and builds a new p_2 on every call. Every other kind returns target
     * unchanged, so a kind 19 dispatcher hands back its Context each time.
     */
    @Override
    public Object get()
    {
        switch (kind)
        {
            case 17:
                Context context = (Context)((CallbackDispatcher)target).target;
                q7.a_2 firstSource = new q7.a_2(12);
                f7.f_2 secondSource = new f7.f_2(12);
                return new p_2(context, firstSource, secondSource, 17);
            default:
                return target;
        }
    }

    /**
     * Only these two feature names are reported for this listener.
     */
    @Override
    public String[] getSupportedFeatures()
    {
        return (new String[] {"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"});
    }

    /**
     * Maps a profile installer result code to its name for logging; unmatched codes such as 9 log
     * an empty string.
     */
    @Override
    public void h(int resultCode, Object param)
    {
        String resultCodeString = switch (resultCode)
        {
            case 1 -> "RESULT_INSTALL_SUCCESS";
            case 2 -> "RESULT_ALREADY_INSTALLED";
            case 3 -> "RESULT_UNSUPPORTED_ART_VERSION";
            case 4 -> "RESULT_NOT_WRITABLE";
            case 5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED";
            case 6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND";
            case 7 -> "RESULT_IO_EXCEPTION";
            case 8 -> "RESULT_PARSE_EXCEPTION";
            case 10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS";
            case 11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS";
            default -> "";
        };
        // Codes 6, 7 and 8 are logged at error level with param as the Throwable, so for them
        // param must be a Throwable or null. Every code, success or not, is then stored as the
        // receiver's result code.
        if (resultCode == 6 || resultCode == 7 || resultCode == 8)
            Log.e("ProfileInstaller", resultCodeString, (Throwable)param);
        else
            Log.d("ProfileInstaller", resultCodeString);
        ((ProfileInstallReceiver)target).setResultCode(resultCode);
    }

    @Override
    public int i()
    {
        return ((g0_2)target).E();
    }

    @Override
    public void j()
    {
        ((CountDownLatch)target).countDown();
    }

    @Override
    public int k()
    {
        return ((ContentInfo)target).getFlags();
    }

    @Override
    public int l()
    {
        g0_2 layout = (g0_2)target;
        // Returns layout.n less F(); for n 1080 and F() 32 the result is 1048.
        return layout.n - layout.F();
    }

    @Override
    public ContentInfo m()
    {
        return (ContentInfo)target;
    }

    @Override
    public View n(int param)
    {
        return ((g0_2)target).u(param);
    }

    @Override
    public int o()
    {
        return ((ContentInfo)target).getSource();
    }

    /**
     * Converts a WebView message into the arguments the Capacitor MessageHandler takes. Each port
     * handler becomes a kind 8 dispatcher over a port boundary proxy. The payload is read as a
     * string or an ArrayBuffer when the payload feature is supported, and as legacy string data
     * otherwise. The reply peer is obtained from the reply boundary object.
     */
    @Override
    public void onPostMessage(WebView webView, InvocationHandler handler, Uri uri, boolean param, InvocationHandler handler2)
    {
        WebMessageBoundaryInterface messageBoundaryInterface = (WebMessageBoundaryInterface)da.b_2.a(WebMessageBoundaryInterface.class, handler);
        InvocationHandler[] ports = messageBoundaryInterface.getPorts();
        CallbackDispatcher _ports[] = new CallbackDispatcher[ports.length];
        for (int index = 0; index < ports.length; index += 1)
        {
            InvocationHandler handler3 = ports[index];
            CallbackDispatcher messagePort = new CallbackDispatcher(8, false);
            messagePort.target = (WebMessagePortBoundaryInterface)da.b_2.a(WebMessagePortBoundaryInterface.class, handler3);
            _ports[index] = messagePort;
        }
        a3.b_2 message;
        // Payload types other than 0 (string) and 1 (array buffer) yield null, and a null message
        // is dropped without reaching the handler.
        if (FeatureRegistry.MESSAGE_PAYLOAD.isFeatureSupported())
        {
            WebMessagePayloadBoundaryInterface payload = (WebMessagePayloadBoundaryInterface)da.b_2.a(WebMessagePayloadBoundaryInterface.class, messageBoundaryInterface.getMessagePayload());
            message = switch (payload.getType())
            {
                case 0 -> new a3.b_2(payload.getAsString());
                case 1 -> new a3.b_2(payload.getAsArrayBuffer());
                default -> null;
            };
        }
        else
        {
            message = new a3.b_2(messageBoundaryInterface.getData());
        }
        if (message != null)
        {
            JsReplyProxyBoundaryInterface proxyBoundaryInterface = (JsReplyProxyBoundaryInterface)da.b_2.a(JsReplyProxyBoundaryInterface.class, handler2);
            // The peer comes through getOrCreatePeer with a PeerFactory over the same boundary
            // object, so the handler receives a ReplyProxyPeer rather than the raw boundary
            // interface.
            ReplyProxyPeer peer = (ReplyProxyPeer)proxyBoundaryInterface.getOrCreatePeer(new PeerFactory(proxyBoundaryInterface, 0));
            MessageHandler messageHandler = (MessageHandler)((com.getcapacitor.k_2)target).a;
            MessageHandler.a(messageHandler, webView, message, uri, param, peer);
        }
    }

    /**
     * Right edge plus the decoration inset and the right margin, mirroring d; for right 300, inset
     * 8 and margin 4 this gives 312.
     */
    @Override
    public int p(View view)
    {
        h0_2 param = (h0_2)view.getLayoutParams();
        return view.getRight() + ((h0_2)view.getLayoutParams()).b.right + param.rightMargin;
    }

    @Override
    public void q(Exception e)
    {
        ((CountDownLatch)target).countDown();
    }

    /**
     * Kind 3 updates a fingerprint prompt for a new state. Other kinds attach a DialogFragment's
     * view to its dialog once a lifecycle owner is present.
     */
    @Override
    public void r(Object param)
    {
        switch (kind)
        {
            case 3:
                Integer state = (Integer)param;
                l0_2 fragment = (l0_2)target;
                Handler handler = fragment.x0;
                i0_2 resetTask = fragment.y0;
                // Cancels any pending reset, so only the newest state's 2000 ms timer is live once
                // it is posted again at the end.
                handler.removeCallbacks(resetTask);
                int currentState = state;
                if (fragment.C0 != null)
                {
                    int lastStateRawValue = fragment.z0.y;
                    Context fragmentContext = fragment.i();
                    Drawable fragmentIcon = null;
                    if (fragmentContext == null)
                        Log.w("FingerprintFragment", "Unable to get asset. Context is null.");
                    else if (lastStateRawValue == 0 && currentState == 1 || lastStateRawValue == 1 && currentState == 3)
                        fragmentIcon = fragmentContext.getDrawable(2131230879);
                    else if (lastStateRawValue == 1 && currentState == 2)
                        fragmentIcon = fragmentContext.getDrawable(2131230878);
                    else if (lastStateRawValue == 2 && currentState == 1)
                        fragmentIcon = fragmentContext.getDrawable(2131230879);
                    // The icon depends on the previous and new states together. The transitions 0
                    // to 1, 1 to 3 and 2 to 1 use one drawable, and 1 to 2 uses another. Any other
                    // pair sets no icon and leaves the stored state unchanged.
                    if (fragmentIcon != null)
                    {
                        fragment.C0.setImageDrawable(fragmentIcon);
                        // Only the transitions 1 to 2 and 2 to 1 also pass the drawable to j0_2.a.
                        if (lastStateRawValue == 1 && currentState == 2 || lastStateRawValue == 2 && currentState == 1)
                            j0_2.a(fragmentIcon);
                        fragment.z0.y = currentState;
                    }
                }
                // State 2 uses color A0 and every other state uses B0; the text color changes even
                // when C0 is null.
                int color = 2 != currentState ? fragment.B0 : fragment.A0;
                TextView textView = fragment.D0;
                if (textView != null)
                    textView.setTextColor(color);
                handler.postDelayed(resetTask, 2000L);
                break;

            default:
                androidx.lifecycle.u_2 owner = (androidx.lifecycle.u_2)param;
                s_2 dialogFragment = (s_2)target;
                // Acts only when an owner arrives and o0 is set; a null owner does nothing.
                if (owner != null && ((b0_2)(dialogFragment)).o0)
                {
                    View view = ((b0_2)(dialogFragment)).J();
                    // The fragment's view must not already have a parent, because setContentView
                    // needs a detached view.
                    if (view.getParent() != null)
                        throw new IllegalStateException("DialogFragment can not be attached to a container view");
                    if (dialogFragment.s0 != null)
                    {
                        if (v0_2.K(3))
                            Log.d("FragmentManager", "DialogFragment " + this + " setting the content view on " + dialogFragment.s0);
                        dialogFragment.s0.setContentView(view);
                    }
                }
                break;
        }
    }

    /**
     * Wires an h4.k_2 object graph from the Context in target, which must be set or an
     * IllegalStateException is thrown. The fields are filled in order because later providers read
     * earlier ones: l must be set before the a8.k_2 and r7.c_2 providers, and n before the shared
     * provider built from it. The single sharedProvider instance goes into every slot that takes
     * it, so all of those slots refer to the same object.
     */
    public h4.k_2 buildComponent()
    {
        Context appContext = (Context)target;
        if (appContext == null)
            throw new IllegalStateException(Context.class.getCanonicalName() + " must be set");
        h4.k_2 component = new h4.k_2();
        component.k = j4.a_2.a(h4.n_2.a);
        // The kind 19 wrapper returns the Context itself from get, and the kind 17 dispatcher
        // below builds on that wrapper.
        CallbackDispatcher _appContext = new CallbackDispatcher(appContext, 19);
        component.l = _appContext;
        CallbackDispatcher delegateFactory = new CallbackDispatcher(_appContext, 17);
        component.m = j4.a_2.a(new k3.l_2(7, _appContext, delegateFactory));
        a8.k_2 lazy = new a8.k_2(component.l, 17);
        component.n = lazy;
        p8.a_2 scopedProvider = j4.a_2.a(new r7.c_2(component.l, 23));
        a8.k_2 lazy2 = component.n;
        p8.a_2 sharedProvider = j4.a_2.a(new k3.l_2(9, lazy2, scopedProvider));
        component.o = sharedProvider;
        s7.b_2 fixedProvider = new s7.b_2(10);
        CallbackDispatcher _appContext2 = component.l;
        p_2 combined = new p_2(_appContext2, sharedProvider, fixedProvider, 19);
        p8.a_2 baseProvider = component.k;
        p8.a_2 contextBoundProvider = component.m;
        rc composite = new rc();
        composite.k = baseProvider;
        composite.l = contextBoundProvider;
        composite.m = combined;
        composite.n = sharedProvider;
        composite.o = sharedProvider;
        d3_2 assembly = new d3_2();
        assembly.k = _appContext2;
        assembly.l = contextBoundProvider;
        assembly.m = sharedProvider;
        assembly.n = combined;
        assembly.o = baseProvider;
        assembly.p = sharedProvider;
        assembly.q = sharedProvider;
        k3.n_2 group = new k3.n_2(baseProvider, sharedProvider, combined, sharedProvider);
        component.p = j4.a_2.a(new p_2(composite, assembly, group, 15));
        return component;
    }

    public void removeChildAt(int param)
    {
        // target must be a RecyclerView. The child is read before removal so that RecyclerView.I
        // and clearAnimation run on it, and removeViewAt is called whether or not a child was
        // found.
        ViewGroup vG = (RecyclerView)target;
        View view = vG.getChildAt(param);
        if (view != null)
        {
            RecyclerView.I(view);
            view.clearAnimation();
        }
        vG.removeViewAt(param);
    }

    @Override
    public String toString()
    {
        return switch (kind)
        {
            // Only kind 4 prints its ContentInfo; other kinds use Object's default form.
            case 4 -> "ContentInfoCompat{" + (ContentInfo)target + "}";
            default -> super.toString();
        };
    }

    /**
     * Kind 28 keeps the r_2 taken from the holder's l_3 field; the cast fails if that field holds
     * another type.
     */
    public CallbackDispatcher(a8.k_2 holder)
    {
        kind = 28;
        target = (r_2)holder.l_3;
    }

    public CallbackDispatcher(Object target, int kind)
    {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kind 23 keeps only the request, which accept later writes into the binder call.
     */
    public CallbackDispatcher(l5.a_2 client, m5.w_2 request)
    {
        kind = 23;
        target = request;
    }

    /**
     * Kind 18 gets a fresh CountDownLatch with a count of 1 for e, j and q; any other kind gets a
     * Handler on the main looper.
     */
    public CallbackDispatcher(int kind)
    {
        this.kind = kind;
        switch (kind)
        {
            case 18:
                target = new CountDownLatch(1);
                return;

            default:
            {
                Looper mainLooper = Looper.getMainLooper();
                Handler handler;
                if (Build.VERSION.SDK_INT >= 28)
                {
                    handler = androidx.core.view.i.a(mainLooper);
                }
                else
                {
                    // Older platforms: call the hidden Handler(Looper, Callback, boolean) constructor
                    try
                    {
                        Class<?>[] parameterTypes = {Looper.class, Handler.Callback.class, boolean.class};
                        // Boolean.TRUE is the async flag, so messages from this handler are not
                        // held back by synchronization barriers.
                        handler = (Handler)Handler.class.getDeclaredConstructor(parameterTypes).newInstance(mainLooper, null, Boolean.TRUE);
                    }
                    catch (IllegalAccessException | InstantiationException | NoSuchMethodException e)
                    {
                        // If the constructor is missing or not accessible, a plain Handler is used
                        // instead, and that handler is not async.
                        Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e);
                        handler = new Handler(mainLooper);
                    }
                    catch (InvocationTargetException e)
                    {
                        // A failure thrown inside the constructor is unwrapped: unchecked causes
                        // propagate as they are, and a checked cause is wrapped in a
                        // RuntimeException.
                        Throwable cause = e.getCause();
                        if (cause instanceof RuntimeException)
                            throw (RuntimeException)cause;
                        if (cause instanceof Error)
                            throw (Error)cause;
                        throw new RuntimeException(cause);
                    }
                }
                target = handler;
                return;
            }
        }
    }

    /**
     * Kind 5 picks the implementation by SDK level: 35 and up get h2_2, 30 to 34 get g2_2, 26 to
     * 29 get e2_2, and anything lower gets d2_2. SDK 31, for example, gets g2_2.
     */
    public CallbackDispatcher(Window window, View view)
    {
        kind = 5;
        a8.k_2 viewHolder = new a8.k_2(view);
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 35)
            target = new h2_2(window, viewHolder);
        else if (sdk >= 30)
            target = new g2_2(window, viewHolder);
        else if (sdk >= 26)
            target = new e2_2(window, viewHolder);
        else
            target = new d2_2(window, viewHolder);
    }

    /**
     * Kind 27 uses p1.f_2 from API 25 up and p_2 with code 22 below that, each built from the same
     * three arguments.
     */
    public CallbackDispatcher(Uri contentUri, ClipDescription description, Uri linkUri)
    {
        kind = 27;
        if (Build.VERSION.SDK_INT >= 25)
            target = new p1.f_2(contentUri, description, linkUri);
        else
            target = new p_2(contentUri, description, linkUri, 22);
    }

    public CallbackDispatcher(ContentInfo info)
    {
        kind = 4;
        // getClass() makes a null ContentInfo throw here rather than at its first use.
        info.getClass();
        target = info;
    }

    // Rethrows any throwable, including checked ones, without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at the call site and the cast is erased, so no check
        // runs and the original throwable, checked or not, propagates unchanged.
        throw (T)thrown;
    }
}
