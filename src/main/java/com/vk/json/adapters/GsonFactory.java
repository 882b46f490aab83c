/*
 * Builds one Gson setup for the JSON model classes of this package tree and hands out a single
 * shared GsonBuilder and a single shared Gson. registerAdapters creates a new GsonBuilder and
 * registers one type adapter per listed model class. builderOf exposes that step to
 * GsonBuilderLazyInit, which builderHolder runs on first access. gsonHolder's initializer,
 * GsonLazyInit, asks getGsonBuilder for that cached builder and calls create on it, so the first
 * getGson call also builds the builder if nothing has done so yet. INSTANCE and the two Lazy
 * holders are the only state, and all three are fixed in the static initializer.
 */
package com.vk.json.adapters;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.vk.json.adapters.c.a.c_2;
import com.vk.json.adapters.c.a.DatagramSink;
import com.vk.json.adapters.c.a.HeaderParser;
import com.vk.json.adapters.c.a.h_2;
import com.vk.json.adapters.c.a.i_2;
import com.vk.json.adapters.c.a.SendWindow;
import com.vk.json.adapters.c.a.k;
import com.vk.json.adapters.c.a.l;
import com.vk.json.adapters.c.a.m;
import com.vk.json.adapters.c.a.n;
import com.vk.json.adapters.c.a.Endpoint;
import com.vk.json.adapters.c.a.p;
import com.vk.json.adapters.c.a.q;
import com.vk.json.adapters.c.a.r;
import com.vk.json.adapters.c.a.s;
import com.vk.json.adapters.c.a.t;
import com.vk.json.adapters.c.a.u;
import com.vk.json.adapters.c.a.v;
import com.vk.json.adapters.c.a.w;
import com.vk.json.adapters.c.a.x;
import com.vk.json.adapters.c.a.y;
import com.vk.json.adapters.r.a.aa;
import com.vk.json.adapters.r.a.ab;
import com.vk.json.adapters.r.a.ac;
import com.vk.json.adapters.r.a.ad;
import com.vk.json.adapters.r.a.ae;
import com.vk.json.adapters.r.a.af;
import com.vk.json.adapters.r.a.ag;
import com.vk.json.adapters.r.a.ah;
import com.vk.json.adapters.r.a.ai;
import com.vk.json.adapters.r.a.aj;
import com.vk.json.adapters.r.a.ak;
import com.vk.json.adapters.r.a.al;
import com.vk.json.adapters.r.a.am;
import com.vk.json.adapters.r.a.ap;
import com.vk.json.adapters.r.a.aq;
import com.vk.json.adapters.r.a.ar;
import com.vk.json.adapters.r.a.at;
import com.vk.json.adapters.r.a.au;
import com.vk.json.adapters.r.a.av;
import com.vk.json.adapters.r.a.aw;
import com.vk.json.adapters.r.a.ax;
import com.vk.json.adapters.r.a.ay;
import com.vk.json.adapters.r.a.az;
import com.vk.json.adapters.r.a.ba;
import com.vk.json.adapters.r.a.bb;
import com.vk.json.adapters.r.a.bc;
import com.vk.json.adapters.r.a.z;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

import java.lang.reflect.Type;

public final class GsonFactory
{
   /**
    * The only GsonFactory, since the constructor is private. It is assigned in the static block
    * before either Lazy holder exists, so both initializers, which read it only when invoked, find
    * it set.
    */
   public static final GsonFactory INSTANCE;
   /**
    * Holds the shared Gson produced by GsonLazyInit, and getGson casts its value back to Gson.
    * Every caller after the first gets the same instance, so options added to the builder after
    * that first call never reach it.
    */
   private static final Lazy gsonHolder;
   /**
    * Holds the one GsonBuilder that registerAdapters returns through GsonBuilderLazyInit.
    * getGsonBuilder hands this mutable builder out as is, so an option any caller sets on it is
    * seen by every other caller. If the option is set before the first getGson call, it also
    * becomes part of the shared Gson.
    */
   private static final Lazy builderHolder;

   // Builds a GsonBuilder with the type adapter of every JSON model type registered.
   private final GsonBuilder registerAdapters() {
      // Each call makes a new builder and a new set of adapter objects, and nothing here is
      // cached. Calling this through builderOf therefore yields a builder separate from the one
      // held in builderHolder. Every adapter constructor runs here in order. An exception from any
      // of them escapes before the return, so no partly registered builder is handed out.
      GsonBuilder builder = new GsonBuilder();
      // GsonBuilder.registerTypeAdapter accepts an adapter only if it is a TypeAdapter,
      // JsonSerializer, JsonDeserializer or InstanceCreator, and throws IllegalArgumentException
      // otherwise. An unsuitable adapter class therefore fails here, during lazy initialization,
      // rather than when JSON is read or written. Each registration binds to exactly the given
      // class and not to its subclasses.
      builder.registerTypeAdapter((Type)com.vk.json.adapters.k.a.a_2.class, new com.vk.json.adapters.k.a.a_2.a_3());
      // The cast to Type only names the declared parameter type, since Class already implements
      // java.lang.reflect.Type, and it converts nothing at run time. In each entry the adapter is
      // a class nested in the registered class itself, built with its no-argument constructor, so
      // a new entry can copy this shape.
      builder.registerTypeAdapter((Type)q.class, new q.a_2());
      // For distinct classes, the order of these calls does not change which adapter Gson picks,
      // because only one exact-type registration can match a given class. GsonBuilder.create
      // places later registrations ahead of earlier ones. If the same class were registered twice,
      // the later adapter would win and the earlier one would be silently ignored.
      builder.registerTypeAdapter((Type)p.class, new p.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.c.a.f_2.class, new com.vk.json.adapters.c.a.f_2.a_2());
      builder.registerTypeAdapter((Type)u.class, new u.a_2());
      builder.registerTypeAdapter((Type)k.class, new k.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.c.a.b_2.class, new com.vk.json.adapters.c.a.b_2.a_2());
      builder.registerTypeAdapter((Type)l.class, new l.a_2());
      builder.registerTypeAdapter((Type)DatagramSink.class, new DatagramSink.a_2());
      // A nested class is a Type of its own. Registering v.a_2 and v.b_2 gives adapters to those
      // two classes only, and this method never registers v itself. Any handling of v therefore
      // comes from Gson's defaults or from outside this method.
      builder.registerTypeAdapter((Type)v.a_2.class, new v.a_2.a_3());
      builder.registerTypeAdapter((Type)v.b_2.class, new v.b_2.a_2());
      builder.registerTypeAdapter((Type)r.class, new r.a_2());
      builder.registerTypeAdapter((Type)i_2.class, new i_2.a_2());
      builder.registerTypeAdapter((Type)t.class, new t.a_2());
      builder.registerTypeAdapter((Type)SendWindow.class, new SendWindow.a_2());
      builder.registerTypeAdapter((Type)w.class, new w.a_2());
      builder.registerTypeAdapter((Type)y.class, new y.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.c.a.g_2.class, new com.vk.json.adapters.c.a.g_2.a_2());
      builder.registerTypeAdapter((Type)x.class, new x.a_2());
      builder.registerTypeAdapter((Type)n.class, new n.a_2());
      builder.registerTypeAdapter((Type)s.class, new s.a_2());
      // Where the registered class is itself named a_2, as here, its adapter is a_3, and one level
      // deeper, as in a_2.a_3, it is a_4. Elsewhere the adapter is a_2 unless an enclosing class
      // already uses that name, as in ai.a.a_2.b_2 further down.
      builder.registerTypeAdapter((Type)com.vk.json.adapters.c.a.a_2.class, new com.vk.json.adapters.c.a.a_2.a_3());
      builder.registerTypeAdapter((Type)c_2.class, new c_2.a_2());
      builder.registerTypeAdapter((Type)HeaderParser.class, new HeaderParser.a_2());
      builder.registerTypeAdapter((Type)m.class, new m.a_2());
      builder.registerTypeAdapter((Type)Endpoint.class, new Endpoint.a_2());
      builder.registerTypeAdapter((Type)h_2.class, new h_2.a_2());
      // Java allows only one single-type import per simple name. The imports already bind short
      // names such as i_2, h_2, k, l, m, n, p, q, r, s, t, u, v, w, x and y to classes of c.a. A
      // same-named class from another package, like am.a.i_2 on the next line, must therefore be
      // written fully qualified.
      builder.registerTypeAdapter((Type)com.vk.json.adapters.am.a.j_2.class, new com.vk.json.adapters.am.a.j_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.am.a.i_2.class, new com.vk.json.adapters.am.a.i_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.am.a.b_2.class, new com.vk.json.adapters.am.a.b_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.am.a.k.b_2.class, new com.vk.json.adapters.am.a.k.b_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.am.a.k.a_2.class, new com.vk.json.adapters.am.a.k.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.am.a.c_2.class, new com.vk.json.adapters.am.a.c_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.am.a.f_2.class, new com.vk.json.adapters.am.a.f_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.am.a.h_2.a_2.class, new com.vk.json.adapters.am.a.h_2.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.am.a.m.b_2.class, new com.vk.json.adapters.am.a.m.b_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.am.a.m.a_2.class, new com.vk.json.adapters.am.a.m.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.am.a.g_2.class, new com.vk.json.adapters.am.a.g_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.am.a.a_2.class, new com.vk.json.adapters.am.a.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.an.a.e_2.class, new com.vk.json.adapters.an.a.e_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.an.a.s.class, new com.vk.json.adapters.an.a.s.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.an.a.l.class, new com.vk.json.adapters.an.a.l.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.an.a.c_2.class, new com.vk.json.adapters.an.a.c_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.an.a.o.class, new com.vk.json.adapters.an.a.o.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.an.a.f_2.class, new com.vk.json.adapters.an.a.f_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.an.a.k.class, new com.vk.json.adapters.an.a.k.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.an.a.t.a_2.class, new com.vk.json.adapters.an.a.t.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.an.a.n.class, new com.vk.json.adapters.an.a.n.a_2());
      // This m is the w.a class, written out in full because the short name m already refers to
      // the imported c.a class registered above. The two are separate keys, so each keeps its own
      // adapter.
      builder.registerTypeAdapter((Type)com.vk.json.adapters.w.a.m.class, new com.vk.json.adapters.w.a.m.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.w.a.c_2.c_3.class, new com.vk.json.adapters.w.a.c_2.c_3.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.w.a.c_2.a_2.class, new com.vk.json.adapters.w.a.c_2.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.w.a.c_2.g_2.class, new com.vk.json.adapters.w.a.c_2.g_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.w.a.c_2.d_2.class, new com.vk.json.adapters.w.a.c_2.d_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.w.a.c_2.b_2.class, new com.vk.json.adapters.w.a.c_2.b_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.w.a.c_2.e_2.class, new com.vk.json.adapters.w.a.c_2.e_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.w.a.c_2.f_2.class, new com.vk.json.adapters.w.a.c_2.f_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.w.a.f_2.a_2.class, new com.vk.json.adapters.w.a.f_2.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.w.a.i_2.class, new com.vk.json.adapters.w.a.i_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.w.a.o.class, new com.vk.json.adapters.w.a.o.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.w.a.n.class, new com.vk.json.adapters.w.a.n.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.w.a.q.a_2.class, new com.vk.json.adapters.w.a.q.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.w.a.e_2.class, new com.vk.json.adapters.w.a.e_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.w.a.w.class, new com.vk.json.adapters.w.a.w.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.w.a.x.class, new com.vk.json.adapters.w.a.x.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.w.a.y.class, new com.vk.json.adapters.w.a.y.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.w.a.l.class, new com.vk.json.adapters.w.a.l.a_2());
      // A three-level name such as ab.a.a_2.a_3 is still a single class key, and the adapter a_4
      // is declared inside that innermost class.
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ab.a.a_2.a_3.class, new com.vk.json.adapters.ab.a.a_2.a_3.a_4());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.m.a.a_2.a_3.class, new com.vk.json.adapters.m.a.a_2.a_3.a_4());
      // Every registration happens on this one builder before create is ever called.
      // GsonBuilder.create copies the registered factories into the new Gson, so registering more
      // on the builder afterwards does not alter a Gson already created.
      builder.registerTypeAdapter((Type)com.vk.json.adapters.i.a.a_2.class, new com.vk.json.adapters.i.a.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.i.a.c_2.class, new com.vk.json.adapters.i.a.c_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.i.a.d_2.class, new com.vk.json.adapters.i.a.d_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.i.a.b_2.class, new com.vk.json.adapters.i.a.b_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.s.a.c_2.class, new com.vk.json.adapters.s.a.c_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.s.a.a_2.class, new com.vk.json.adapters.s.a.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.s.a.b_2.class, new com.vk.json.adapters.s.a.b_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.g.a.a_2.a_3.class, new com.vk.json.adapters.g.a.a_2.a_3.a_4());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.d.a.a_2.class, new com.vk.json.adapters.d.a.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.d.a.b_2.class, new com.vk.json.adapters.d.a.b_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.d.a.d_2.class, new com.vk.json.adapters.d.a.d_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.d.a.e_2.class, new com.vk.json.adapters.d.a.e_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.d.a.c_2.class, new com.vk.json.adapters.d.a.c_2.a_2());
      // The adapter objects constructed in these lines stay in the builder and are reused by every
      // Gson it creates, including the shared one. Any state an adapter keeps is therefore shared
      // by all callers and threads that use that Gson.
      builder.registerTypeAdapter((Type)com.vk.json.adapters.o.a.e_2.class, new com.vk.json.adapters.o.a.e_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.o.a.f_2.class, new com.vk.json.adapters.o.a.f_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.o.a.b_2.class, new com.vk.json.adapters.o.a.b_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.o.a.c_2.class, new com.vk.json.adapters.o.a.c_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.o.a.g_2.class, new com.vk.json.adapters.o.a.g_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.o.a.h_2.class, new com.vk.json.adapters.o.a.h_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.o.a.d_2.class, new com.vk.json.adapters.o.a.d_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.o.a.a_2.class, new com.vk.json.adapters.o.a.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ae.a.d_2.class, new com.vk.json.adapters.ae.a.d_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ae.a.a_2.a_3.class, new com.vk.json.adapters.ae.a.a_2.a_3.a_4());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ae.a.b_2.class, new com.vk.json.adapters.ae.a.b_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ae.a.c_2.class, new com.vk.json.adapters.ae.a.c_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ae.a.e_2.class, new com.vk.json.adapters.ae.a.e_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.al.a.a_2.class, new com.vk.json.adapters.al.a.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.al.a.b_2.class, new com.vk.json.adapters.al.a.b_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.al.a.d_2.class, new com.vk.json.adapters.al.a.d_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.al.a.c_2.class, new com.vk.json.adapters.al.a.c_2.a_2());
      // The short names from here, such as au, af and av, come from the r.a imports. r.a classes
      // whose simple names clash with c.a imports, like r and q just below, are spelled out in
      // full instead.
      builder.registerTypeAdapter((Type)au.class, new au.a_2());
      builder.registerTypeAdapter((Type)af.class, new af.a_2());
      builder.registerTypeAdapter((Type)av.class, new av.a_2());
      // com.vk.json.adapters.r.a.r is a different class from the imported r registered near the
      // top, and each gets its own entry. Shortening this line to r would register the imported r
      // a second time, replacing its earlier adapter, and leave this class with no adapter from
      // this builder.
      builder.registerTypeAdapter((Type)com.vk.json.adapters.r.a.r.class, new com.vk.json.adapters.r.a.r.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.r.a.q.class, new com.vk.json.adapters.r.a.q.a_2());
      builder.registerTypeAdapter((Type)ap.class, new ap.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.r.a.d_2.class, new com.vk.json.adapters.r.a.d_2.a_2());
      builder.registerTypeAdapter((Type)ac.class, new ac.a_2());
      builder.registerTypeAdapter((Type)aa.class, new aa.a_2());
      builder.registerTypeAdapter((Type)ar.class, new ar.a_2());
      builder.registerTypeAdapter((Type)ad.class, new ad.a_2());
      builder.registerTypeAdapter((Type)ak.class, new ak.a_2());
      builder.registerTypeAdapter((Type)aw.class, new aw.a_2());
      builder.registerTypeAdapter((Type)ay.a_2.class, new ay.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.r.a.m.class, new com.vk.json.adapters.r.a.m.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.r.a.y.class, new com.vk.json.adapters.r.a.y.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.r.a.w.class, new com.vk.json.adapters.r.a.w.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.r.a.u.class, new com.vk.json.adapters.r.a.u.a_2());
      builder.registerTypeAdapter((Type)aj.class, new aj.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.r.a.o.class, new com.vk.json.adapters.r.a.o.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.r.a.b_2.class, new com.vk.json.adapters.r.a.b_2.a_2());
      builder.registerTypeAdapter((Type)bc.a_2.class, new bc.a_2.a_3());
      builder.registerTypeAdapter((Type)am.class, new am.a_2());
      builder.registerTypeAdapter((Type)az.class, new az.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.r.a.l.class, new com.vk.json.adapters.r.a.l.a_2());
      builder.registerTypeAdapter((Type)z.class, new z.a_2());
      builder.registerTypeAdapter((Type)ab.class, new ab.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.r.a.x.a_2.class, new com.vk.json.adapters.r.a.x.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.r.a.e_2.a_2.class, new com.vk.json.adapters.r.a.e_2.a_2.a_3());
      builder.registerTypeAdapter((Type)aq.class, new aq.a_2());
      builder.registerTypeAdapter((Type)ae.class, new ae.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.r.a.h_2.class, new com.vk.json.adapters.r.a.h_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.r.a.i_2.class, new com.vk.json.adapters.r.a.i_2.a_2());
      builder.registerTypeAdapter((Type)ax.class, new ax.a_2());
      builder.registerTypeAdapter((Type)ai.class, new ai.a_2());
      builder.registerTypeAdapter((Type)bb.class, new bb.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.r.a.p.class, new com.vk.json.adapters.r.a.p.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.r.a.a_2.class, new com.vk.json.adapters.r.a.a_2.a_3());
      builder.registerTypeAdapter((Type)ba.class, new ba.a_2());
      builder.registerTypeAdapter((Type)ah.a_2.class, new ah.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.r.a.j_2.class, new com.vk.json.adapters.r.a.j_2.a_2());
      builder.registerTypeAdapter((Type)at.class, new at.a_2());
      builder.registerTypeAdapter((Type)al.class, new al.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.r.a.k.class, new com.vk.json.adapters.r.a.k.a_2());
      builder.registerTypeAdapter((Type)ag.class, new ag.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.r.a.n.class, new com.vk.json.adapters.r.a.n.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.r.a.s.class, new com.vk.json.adapters.r.a.s.a_2());
      // The l.a, aj.a, af.a and later groups have no imports and are all written in full. A new
      // class from one of these packages may be written short only if its simple name does not
      // collide with an existing import.
      builder.registerTypeAdapter((Type)com.vk.json.adapters.l.a.i_2.class, new com.vk.json.adapters.l.a.i_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.l.a.h_2.class, new com.vk.json.adapters.l.a.h_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.l.a.b_2.class, new com.vk.json.adapters.l.a.b_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.aj.a.a_2.class, new com.vk.json.adapters.aj.a.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.aj.a.c_2.class, new com.vk.json.adapters.aj.a.c_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.aj.a.b_2.class, new com.vk.json.adapters.aj.a.b_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.af.a.a_2.class, new com.vk.json.adapters.af.a.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ai.a.a_2.b_2.class, new com.vk.json.adapters.ai.a.a_2.b_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ai.a.a_2.a_3.class, new com.vk.json.adapters.ai.a.a_2.a_3.a_4());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ai.a.a_2.c_2.class, new com.vk.json.adapters.ai.a.a_2.c_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ai.a.b_2.a_2.class, new com.vk.json.adapters.ai.a.b_2.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ai.a.f_2.class, new com.vk.json.adapters.ai.a.f_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ai.a.d_2.class, new com.vk.json.adapters.ai.a.d_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ai.a.e_2.class, new com.vk.json.adapters.ai.a.e_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.y.a.a_2.class, new com.vk.json.adapters.y.a.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.y.a.b_2.class, new com.vk.json.adapters.y.a.b_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.q.a.a_2.class, new com.vk.json.adapters.q.a.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.b.a.a_2.class, new com.vk.json.adapters.b.a.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ak.a.r.class, new com.vk.json.adapters.ak.a.r.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ak.a.k.class, new com.vk.json.adapters.ak.a.k.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ak.a.g_2.a_2.class, new com.vk.json.adapters.ak.a.g_2.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ak.a.l.class, new com.vk.json.adapters.ak.a.l.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ak.a.q.class, new com.vk.json.adapters.ak.a.q.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ak.a.s.a_2.class, new com.vk.json.adapters.ak.a.s.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ak.a.i_2.a_2.class, new com.vk.json.adapters.ak.a.i_2.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ak.a.d_2.class, new com.vk.json.adapters.ak.a.d_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ak.a.c_2.class, new com.vk.json.adapters.ak.a.c_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ak.a.j_2.class, new com.vk.json.adapters.ak.a.j_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ak.a.o.a_2.class, new com.vk.json.adapters.ak.a.o.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ak.a.b_2.class, new com.vk.json.adapters.ak.a.b_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ak.a.m.class, new com.vk.json.adapters.ak.a.m.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.u.a.k.class, new com.vk.json.adapters.u.a.k.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.u.a.j_2.class, new com.vk.json.adapters.u.a.j_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.u.a.f_2.class, new com.vk.json.adapters.u.a.f_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.u.a.l.class, new com.vk.json.adapters.u.a.l.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.u.a.b_2.class, new com.vk.json.adapters.u.a.b_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.u.a.h_2.class, new com.vk.json.adapters.u.a.h_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.u.a.i_2.class, new com.vk.json.adapters.u.a.i_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.j.a.c_2.class, new com.vk.json.adapters.j.a.c_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.j.a.e_2.class, new com.vk.json.adapters.j.a.e_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.j.a.d_2.a_2.class, new com.vk.json.adapters.j.a.d_2.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.j.a.b_2.class, new com.vk.json.adapters.j.a.b_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.j.a.a_2.class, new com.vk.json.adapters.j.a.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.p.a.k.a_2.class, new com.vk.json.adapters.p.a.k.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.p.a.j_2.class, new com.vk.json.adapters.p.a.j_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.p.a.h_2.class, new com.vk.json.adapters.p.a.h_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.p.a.f_2.class, new com.vk.json.adapters.p.a.f_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.p.a.l.a_2.class, new com.vk.json.adapters.p.a.l.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.p.a.e_2.class, new com.vk.json.adapters.p.a.e_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.p.a.d_2.class, new com.vk.json.adapters.p.a.d_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.p.a.g_2.class, new com.vk.json.adapters.p.a.g_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.p.a.a_2.class, new com.vk.json.adapters.p.a.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.p.a.b_2.a_2.class, new com.vk.json.adapters.p.a.b_2.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.p.a.b_2.b_3.class, new com.vk.json.adapters.p.a.b_2.b_3.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.p.a.b_2.d_2.class, new com.vk.json.adapters.p.a.b_2.d_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.p.a.b_2.c_2.class, new com.vk.json.adapters.p.a.b_2.c_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.p.a.c_2.class, new com.vk.json.adapters.p.a.c_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.aa.a.a_2.class, new com.vk.json.adapters.aa.a.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.a.a.b_2.class, new com.vk.json.adapters.a.a.b_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.a.a.e_2.class, new com.vk.json.adapters.a.a.e_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.a.a.j_2.class, new com.vk.json.adapters.a.a.j_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.a.a.i_2.class, new com.vk.json.adapters.a.a.i_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.a.a.h_2.class, new com.vk.json.adapters.a.a.h_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.a.a.c_2.class, new com.vk.json.adapters.a.a.c_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.a.a.d_2.a_2.class, new com.vk.json.adapters.a.a.d_2.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.a.a.g_2.class, new com.vk.json.adapters.a.a.g_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.a.a.f_2.class, new com.vk.json.adapters.a.a.f_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.a.a.a_2.class, new com.vk.json.adapters.a.a.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ad.a.g_2.class, new com.vk.json.adapters.ad.a.g_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ad.a.e_2.class, new com.vk.json.adapters.ad.a.e_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ad.a.a_2.class, new com.vk.json.adapters.ad.a.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ad.a.h_2.a_2.class, new com.vk.json.adapters.ad.a.h_2.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ad.a.h_2.b_2.class, new com.vk.json.adapters.ad.a.h_2.b_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ad.a.f_2.class, new com.vk.json.adapters.ad.a.f_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ad.a.b_2.class, new com.vk.json.adapters.ad.a.b_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ac.a.a_2.class, new com.vk.json.adapters.ac.a.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ac.a.c_2.class, new com.vk.json.adapters.ac.a.c_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ac.a.b_2.class, new com.vk.json.adapters.ac.a.b_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.e.a.h_2.class, new com.vk.json.adapters.e.a.h_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.e.a.l.class, new com.vk.json.adapters.e.a.l.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.e.a.g_2.class, new com.vk.json.adapters.e.a.g_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.e.a.a_2.class, new com.vk.json.adapters.e.a.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.e.a.k.a_2.class, new com.vk.json.adapters.e.a.k.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.e.a.f_2.class, new com.vk.json.adapters.e.a.f_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.e.a.j_2.class, new com.vk.json.adapters.e.a.j_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.e.a.e_2.class, new com.vk.json.adapters.e.a.e_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.e.a.i_2.class, new com.vk.json.adapters.e.a.i_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.e.a.d_2.class, new com.vk.json.adapters.e.a.d_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.z.a.c_2.a_2.class, new com.vk.json.adapters.z.a.c_2.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.z.a.a_2.class, new com.vk.json.adapters.z.a.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.z.a.b_2.b_3.class, new com.vk.json.adapters.z.a.b_2.b_3.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.z.a.b_2.a_2.class, new com.vk.json.adapters.z.a.b_2.a_2.a_3());
      // h.a.v is unrelated to the imported v whose nested a_2 and b_2 are registered near the top.
      // Unlike that v, this class is registered itself.
      builder.registerTypeAdapter((Type)com.vk.json.adapters.h.a.v.class, new com.vk.json.adapters.h.a.v.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.h.a.ab.class, new com.vk.json.adapters.h.a.ab.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.h.a.q.class, new com.vk.json.adapters.h.a.q.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.h.a.z.class, new com.vk.json.adapters.h.a.z.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.h.a.x.class, new com.vk.json.adapters.h.a.x.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.h.a.aa.a_2.class, new com.vk.json.adapters.h.a.aa.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.h.a.a_2.class, new com.vk.json.adapters.h.a.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.h.a.p.class, new com.vk.json.adapters.h.a.p.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.h.a.s.class, new com.vk.json.adapters.h.a.s.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ag.a.a_2.class, new com.vk.json.adapters.ag.a.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ao.a.a_2.class, new com.vk.json.adapters.ao.a.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.ah.a.a_2.a_3.class, new com.vk.json.adapters.ah.a.a_2.a_3.a_4());
      // These x.a classes differ from the imported x registered near the top. Several entries in
      // this last group register only a nested a_2 class, such as x.a.e_2.a_2, so the enclosing
      // e_2 has no entry in this method.
      builder.registerTypeAdapter((Type)com.vk.json.adapters.x.a.j_2.class, new com.vk.json.adapters.x.a.j_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.x.a.e_2.a_2.class, new com.vk.json.adapters.x.a.e_2.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.x.a.l.class, new com.vk.json.adapters.x.a.l.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.x.a.m.class, new com.vk.json.adapters.x.a.m.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.x.a.b_2.class, new com.vk.json.adapters.x.a.b_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.x.a.f_2.a_2.class, new com.vk.json.adapters.x.a.f_2.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.x.a.i_2.a_2.class, new com.vk.json.adapters.x.a.i_2.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.x.a.k.class, new com.vk.json.adapters.x.a.k.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.x.a.g_2.a_2.class, new com.vk.json.adapters.x.a.g_2.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.x.a.c_2.class, new com.vk.json.adapters.x.a.c_2.a_2());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.x.a.a_2.class, new com.vk.json.adapters.x.a.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.x.a.h_2.a_2.class, new com.vk.json.adapters.x.a.h_2.a_2.a_3());
      builder.registerTypeAdapter((Type)com.vk.json.adapters.x.a.d_2.class, new com.vk.json.adapters.x.a.d_2.a_2());
      // No GsonBuilder option other than type adapters is set in this method. Gson's defaults
      // therefore govern everything else, such as leaving null fields out of the output and using
      // field names as written.
      return builder;
   }

   /**
    * The first call runs GsonLazyInit, which in turn forces builderHolder, so that call bears the
    * whole cost of constructing every adapter and calling create. Later calls only read the cached
    * value. If either initializer throws, the exception reaches this caller, and with Kotlin's
    * default synchronized lazy the value stays unset, so the next call tries again.
    */
   public final Gson getGson() {
      return (Gson)gsonHolder.getValue();
   }

   /**
    * Returns the shared builder, not a copy, so adding options to it affects every caller. A Gson
    * made by calling create on it is independent of the cached one from getGson, which holds only
    * what the builder contained at that first creation.
    */
   public final GsonBuilder getGsonBuilder() {
      return (GsonBuilder)builderHolder.getValue();
   }

   /**
    * Gives code outside this class, such as GsonBuilderLazyInit, access to the private
    * registerAdapters. Unlike getGsonBuilder, it builds a fresh builder on every call, and a null
    * factory fails with NullPointerException.
    */
   public static final GsonBuilder builderOf(GsonFactory factory) {
      return factory.registerAdapters();
   }

   /**
    * Private, so INSTANCE stays the only GsonFactory.
    */
   private GsonFactory() {
   }

   static {
      // INSTANCE must be set before anything can run the lazy initializers, because both read
      // GsonFactory.INSTANCE when invoked. Creating the Lazy holders does not invoke them, so this
      // order ensures they find INSTANCE already set.
      GsonFactory factory = new GsonFactory();
      INSTANCE = factory;
      // Both values are created lazily on first access.
      gsonHolder = LazyKt.lazy((Function0)GsonLazyInit.INSTANCE);
      // LazyKt.lazy with no mode argument uses synchronized initialization. Concurrent first
      // callers block until one of them has built the value, and every caller then sees that same
      // object. Referencing GsonLazyInit.INSTANCE and GsonBuilderLazyInit.INSTANCE here loads
      // those classes during this static block. Their own static setup only constructs the lambda
      // objects and does not touch GsonFactory.
      builderHolder = LazyKt.lazy((Function0)GsonBuilderLazyInit.INSTANCE);
   }
}
