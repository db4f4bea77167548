/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.stub.form;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

/** The open views by page id, the plug-in call guard and the client round trip (countdowns). */
public final class FormRuntime {
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    private static final Deque<CountDown> COUNTDOWNS = new ArrayDeque<>();

    /** Thrown to end the current request after a plug-in raised a business error (recorded on the view). */
    public static class Aborted extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public Aborted(Throwable cause) {
            super(cause.getMessage(), cause);
        }
    }

    public static String newPageId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static synchronized void reset() {
        VIEWS.clear();
        COUNTDOWNS.clear();
    }

    public static synchronized FormView get(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    public static synchronized List<FormView> views() {
        return new ArrayList<>(VIEWS.values());
    }

    static synchronized void remove(String pageId) {
        VIEWS.remove(pageId);
    }

    /** Calls plug-in code; a KDBizException becomes an error message on the view and ends the request. */
    public static void call(IFormView view, Runnable code) {
        try {
            code.run();
        } catch (KDBizException e) {
            if (view instanceof FormView) {
                ((FormView) view).record("error", e.getMessage());
            }
            throw new Aborted(e);
        }
    }

    /** Opens the form a parameter names; the parent is the caller's view. Null when preOpenForm cancels. */
    public static FormView show(FormShowParameter parameter, FormView parent) {
        if (parent != null && parameter.getParentPageId() == null) {
            parameter.setParentPageId(parent.getPageId());
        }
        boolean list = parameter instanceof ListShowParameter || "bos_list".equals(parameter.getFormId());
        FormView view = list ? new ListView(parameter) : new FormView(parameter);
        synchronized (FormRuntime.class) {
            VIEWS.put(parameter.getPageId(), view);
        }
        if (parent != null) {
            parent.opened.add(view);
        }
        if (!view.open()) {
            view.setClosed();
            remove(parameter.getPageId());
            return null;
        }
        return view;
    }

    public static synchronized void startCountDown(CountDown countDown) {
        COUNTDOWNS.add(countDown);
    }

    /** The client's next round trip: started countdowns end (onCountDown). */
    public static void flush() {
        while (true) {
            CountDown countDown;
            synchronized (FormRuntime.class) {
                countDown = COUNTDOWNS.poll();
            }
            if (countDown == null) {
                return;
            }
            CountDownEvent evt = new CountDownEvent(countDown);
            for (CountDownListener l : new ArrayList<>(countDown.getCountDownListeners())) {
                call(countDown.getView(), () -> l.onCountDown(evt));
            }
        }
    }
}
