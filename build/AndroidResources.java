/*
 * Build-time helper, run by exec-maven-plugin as a JDK single-file program:
 *   java build/AndroidResources.java key=value ...
 *
 * 1. unpacks the AAR dependencies (lists written by dependency:build-classpath),
 *    puts their classes.jar + libs/*.jar contents into target/classes (main) or
 *    target/test-classes (test-only AARs);
 * 2. copies their res/ (and the app's res/) into target/android/res*, rewriting the few
 *    aapt2-only constructs that Debian's aapt 1 (10.0.0) with API-29 framework-res rejects;
 * 3. writes values/public.xml from the hand-written app R.java so aapt keeps those ids;
 * 4. runs aapt once (app res first, then every library res as an overlay) -> resources.ap_
 *    + merged R.txt;
 * 5. generates and compiles an R class for every library package (fields = that library's
 *    R.txt, values = the merged table);
 * 6. writes com/android/tools/test_config.properties for Robolectric.
 * Everything is skipped when nothing changed since the last run (stamp file).
 */
import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

public class AndroidResources {
  /**
   * Options go into this map exactly once, in main. It keeps insertion order, so its toString
   * lists them in argument order when it is appended to the stamp fingerprint. A repeated key
   * keeps its first position but takes its last value.
   */
  static final Map<String, String> opt = new LinkedHashMap<>();
  static boolean verbose;

  /**
   * An option given as key= with nothing after it counts as absent, so def is returned.
   */
  static String opt(String k, String def) {
    String v = opt.get(k);
    return v == null || v.isEmpty() ? def : v;
  }

  /**
   * Uses the same rule that an empty value counts as missing, but has no default. It throws
   * IllegalArgumentException, so main ends with a stack trace instead of going through fail.
   */
  static String req(String k) {
    String v = opt.get(k);
    if (v == null || v.isEmpty()) throw new IllegalArgumentException("missing option " + k);
    return v;
  }

  /**
   * Messages appear only with verbose=true; errors go through fail to stderr regardless.
   */
  static void log(String s) {
    if (verbose) System.out.println("[android-res] " + s);
  }

  public static void main(String[] args) throws Exception {
    for (String a : args) {
      // Only the first '=' splits, so a=b=c stores key a with value b=c. Arguments with no '=' or
      // a leading '=' (i <= 0) are ignored.
      int i = a.indexOf('=');
      if (i > 0) opt.put(a.substring(0, i), a.substring(i + 1));
    }
    verbose = Boolean.parseBoolean(opt("verbose", "false"));
    Path base = Paths.get(opt("basedir", ".")).toAbsolutePath();
    Path work = base.resolve(opt("work", "target/android"));
    Path classes = base.resolve(opt("classes", "target/classes"));
    Path testClasses = base.resolve(opt("testClasses", "target/test-classes"));
    Path appRes = base.resolve(opt("appRes", "src/main/res"));
    Path appAssets = base.resolve(opt("appAssets", "src/main/assets"));
    Path manifest = base.resolve(opt("manifest", "src/main/AndroidManifest.xml"));
    // A null appR later leaves this file out of the fingerprint and skips public.xml generation.
    Path appR = opt.containsKey("appRJava") ? base.resolve(opt.get("appRJava")) : null;
    String aapt = opt("aapt", "aapt");
    // Unlike the other paths this one is not resolved against basedir, so a relative frameworkRes
    // is taken from the working directory.
    Path framework = Paths.get(opt("frameworkRes", "/usr/share/android-framework-res/framework-res.apk"));
    // copyRes leaves out resource directories whose vNN qualifier is above this level.
    int frameworkApi = Integer.parseInt(opt("frameworkApi", "29"));
    // Consulted only when the manifest itself has no package attribute.
    String appPackage = opt("appPackage", null);
    Path androidJar = Paths.get(req("androidJar"));

    List<Path> mainAars = readList(base.resolve(req("mainAars")));
    List<Path> allAars = readList(base.resolve(req("allAars")));
    Set<Path> mainSet = new HashSet<>(mainAars);
    // Main AARs come first, then test-only ones in allAars order. A path already in the main list
    // is not added again, so each AAR is unpacked once and its classes go to the main output.
    List<Path> aars = new ArrayList<>(mainAars);
    for (Path p : allAars) if (!mainSet.contains(p)) aars.add(p);

    if (!Files.isRegularFile(framework))
      fail(framework + " not found: apt-get install aapt android-framework-res");

    // ---- up-to-date check -------------------------------------------------------------
    StringBuilder fp = new StringBuilder();
    // Each entry holds the path, size, mtime and, for AARs, the main/test scope. Moving an AAR
    // between scopes therefore also forces a rebuild.
    for (Path p : aars) fp.append(p).append(mainSet.contains(p) ? " main " : " test ").append(stamp(p)).append('\n');
    for (Path p : listFiles(appRes)) fp.append(p).append(' ').append(stamp(p)).append('\n');
    for (Path p : listFiles(appAssets)) fp.append(p).append(' ').append(stamp(p)).append('\n');
    fp.append(manifest).append(' ').append(stamp(manifest)).append('\n');
    if (appR != null) fp.append(appR).append(' ').append(stamp(appR)).append('\n');
    // Appending the option map means any argument change, verbose included, invalidates the stamp.
    fp.append(opt).append('\n');
    Path stampFile = work.resolve("stamp.txt");
    Path testConfig = testClasses.resolve("com/android/tools/test_config.properties");
    // A matching stamp is not enough: the apk, the Robolectric config and an androidx package
    // under classes must also still exist. A cleaned class output forces a rerun.
    if (Files.isRegularFile(stampFile) && Files.readString(stampFile).contentEquals(fp)
        && Files.isRegularFile(work.resolve("resources.ap_")) && Files.isRegularFile(testConfig)
        && Files.isDirectory(classes.resolve("androidx")) ) {
      log("up to date");
      return;
    }
    // The stamp is removed before any work, so a run that stops midway leaves none and the next
    // run starts over.
    Files.deleteIfExists(stampFile);
    // Generated trees are rebuilt every run, while work/aar is kept so unchanged AARs are not
    // unpacked again.
    deleteTree(work.resolve("res"));
    deleteTree(work.resolve("res-app"));
    deleteTree(work.resolve("r-src"));
    deleteTree(work.resolve("aapt-gen"));
    Files.createDirectories(work);

    // ---- 1. unpack AARs, classes onto the class paths ---------------------------------
    Map<Path, Path> dirs = new LinkedHashMap<>();
    for (Path aar : aars) {
      // For example, foo.aar is unpacked into work/aar/foo.
      String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
      Path dir = work.resolve("aar").resolve(name);
      // Re-extracts only when the directory is missing or its mtime is older than the AAR's.
      if (!Files.isDirectory(dir) || Files.getLastModifiedTime(dir).compareTo(Files.getLastModifiedTime(aar)) < 0) {
        deleteTree(dir);
        unzip(aar, dir, e -> true);
      }
      dirs.put(aar, dir);
      // Main AARs feed the main class output and test-only AARs the test one.
      Path out = mainSet.contains(aar) ? classes : testClasses;
      List<Path> jars = new ArrayList<>();
      if (Files.isRegularFile(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
      // classes.jar comes first, then any jar found anywhere under libs/, in sorted path order.
      jars.addAll(listFiles(dir.resolve("libs")).stream().filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList()));
      // Keeps every entry outside META-INF except module-info.class, plus .kotlin_module metadata
      // and META-INF/services files. Other META-INF content is dropped. A later jar overwrites a
      // same-named entry from an earlier one.
      for (Path jar : jars)
        unzip(jar, out, e -> !e.endsWith("module-info.class") && !e.startsWith("META-INF/")
            || (e.startsWith("META-INF/") && e.endsWith(".kotlin_module")) || e.startsWith("META-INF/services/"));
    }

    // ---- 2. resources --------------------------------------------------------------------
    Set<String> fwAttrs = frameworkAttrs(aapt, framework);
    // fwAttrs holds the attr names framework-res defines; Prep strips android: references to any
    // other name.
    Prep prep = new Prep(fwAttrs, frameworkApi);
    // macros first (material uses aapt2 <macro>, aapt 1 has none: inline them)
    for (Path dir : dirs.values()) prep.collectMacros(dir.resolve("res"));
    // Every macro definition is gathered before anything is copied, since a file may use a macro
    // defined in another library. App definitions are read last and overwrite same-named library
    // ones.
    prep.collectMacros(appRes);

    List<String> sArgs = new ArrayList<>();
    Path appResOut = work.resolve("res-app");
    if (Files.isDirectory(appRes)) prep.copyRes(appRes, appResOut);
    // Created even when the app has no res directory, so public.xml always has a target directory.
    Files.createDirectories(appResOut.resolve("values"));
    // A public.xml in the app's own res takes precedence; copyRes has already copied it into
    // res-app.
    if (appR != null && !Files.exists(appRes.resolve("values/public.xml")))
      writePublicXml(appR, appRes, appResOut.resolve("values/public.xml"));
    // The app directory is the first -S; library directories follow in AAR order.
    sArgs.add("-S");
    sArgs.add(appResOut.toString());
    Map<Path, String> libPackage = new LinkedHashMap<>();
    for (Map.Entry<Path, Path> e : dirs.entrySet()) {
      Path dir = e.getValue();
      // The package is recorded for every AAR, even one without resources, because step 4 needs
      // it. It is null when the AAR has no manifest or no package attribute.
      libPackage.put(e.getKey(), manifestPackage(dir.resolve("AndroidManifest.xml")));
      Path res = dir.resolve("res");
      // An AAR with an empty or absent res/ adds no -S argument.
      if (listFiles(res).isEmpty()) continue;
      // Each library copy goes to work/res/<unpacked AAR directory name>.
      Path out = work.resolve("res").resolve(dir.getFileName());
      prep.copyRes(res, out);
      sArgs.add("-S");
      sArgs.add(out.toString());
    }

    // manifest: aapt 1 needs package="..." (AGP 8 projects keep it in the build file)
    String mf = Files.readString(manifest);
    String mfPackage = manifestPackageOf(mf);
    if (mfPackage == null) {
      if (appPackage == null) fail("manifest has no package attribute: pass appPackage=...");
      // For example, <manifest xmlns:android=... becomes <manifest package="com.example"
      // xmlns:android=... in the written copy only.
      mf = mf.replaceFirst("<manifest\\b", "<manifest package=\"" + appPackage + "\"");
      mfPackage = appPackage;
    }
    Path mergedManifest = work.resolve("AndroidManifest.xml");
    // aapt and the Robolectric config both use this written copy, not the source manifest.
    Files.writeString(mergedManifest, mf);

    // ---- 3. aapt -------------------------------------------------------------------------
    Path apk = work.resolve("resources.ap_");
    Path gen = work.resolve("aapt-gen");
    Files.createDirectories(gen);
    // --auto-add-overlay lets overlay directories add resources that the base lacks.
    // --no-version-vectors keeps aapt from generating versioned copies of vector drawables.
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "--auto-add-overlay", "--no-version-vectors",
        "-M", mergedManifest.toString(), "-I", framework.toString()));
    cmd.addAll(sArgs);
    if (Files.isDirectory(appAssets)) { cmd.add("-A"); cmd.add(appAssets.toString()); }
    // -F writes the packaged resource table, -J writes R.java into aapt-gen, and
    // --output-text-symbols writes the merged R.txt into work for step 4.
    cmd.addAll(List.of("-F", apk.toString(), "-J", gen.toString(), "--output-text-symbols", work.toString()));
    // The full command line is saved so a failure can be rerun by hand.
    Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    log(String.join(" ", cmd));
    Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // All output, with stderr merged in, is read before waitFor, so a full pipe cannot stall the
    // process.
    String out = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = pr.waitFor();
    // Blank lines and "nothing matches overlay file" notices are hidden. The rest is shown on
    // failure, or logged in verbose mode.
    String shown = Arrays.stream(out.split("\n"))
        .filter(l -> !l.isBlank() && !l.startsWith("nothing matches overlay file"))
        .collect(Collectors.joining("\n"));
    if (rc != 0) fail("aapt failed (" + rc + "), command in " + work.resolve("aapt-command.txt") + ":\n" + shown);
    if (!shown.isEmpty()) log(shown);

    // ---- 4. R classes for the library packages -------------------------------------------
    Symbols merged = Symbols.read(work.resolve("R.txt"));
    // The android.R.attr ids from androidJar supply the values for framework attrs that Prep
    // removed from styleables.
    Map<String, Integer> newerFwAttrs = androidAttrIds(androidJar);
    Map<String, List<String>> pkgSymbols = new TreeMap<>();
    List<Path> mainSrc = new ArrayList<>(), testSrc = new ArrayList<>();
    // Several AARs can share a package. Only the first in dirs order writes its R class, so a main
    // AAR takes precedence over a test one.
    Set<String> done = new HashSet<>();
    for (Map.Entry<Path, Path> e : dirs.entrySet()) {
      String pkg = libPackage.get(e.getKey());
      Path rtxt = e.getValue().resolve("R.txt");
      // Skips AARs without a package, any AAR whose package equals the app's, and AARs with a
      // missing or empty R.txt.
      if (pkg == null || pkg.equals(mfPackage) || !Files.isRegularFile(rtxt) || Files.size(rtxt) == 0) continue;
      if (!done.add(pkg)) continue;
      boolean main = mainSet.contains(e.getKey());
      // For example, package com.example.lib from a test AAR is written to
      // r-src/test/com/example/lib/R.java.
      Path f = work.resolve("r-src").resolve(main ? "main" : "test").resolve(pkg.replace('.', '/')).resolve("R.java");
      Files.createDirectories(f.getParent());
      // Field names come from the library's own R.txt and values from the merged table, so the ids
      // agree with resources.ap_.
      Files.writeString(f, merged.rJava(pkg, Symbols.read(rtxt), prep.removedStyleableAttrs, newerFwAttrs));
      (main ? mainSrc : testSrc).add(f);
    }
    // Main R classes compile into classes and test ones into testClasses; an empty list returns at
    // once.
    javac(mainSrc, classes);
    javac(testSrc, testClasses);

    // ---- 5. Robolectric build-system properties -------------------------------------------
    Properties p = new Properties();
    // These three keys tell Robolectric where the merged manifest, the resource apk and the R
    // package are.
    p.setProperty("android_merged_manifest", mergedManifest.toString());
    p.setProperty("android_resource_apk", apk.toString());
    p.setProperty("android_custom_package", mfPackage);
    Files.createDirectories(testConfig.getParent());
    try (Writer w = Files.newBufferedWriter(testConfig)) {
      p.store(w, "written by build/AndroidResources.java");
    }
    // Written last, so a stamp exists only after every step has succeeded.
    Files.writeString(stampFile, fp);
    log("resources.ap_ written, " + mainSrc.size() + "+" + testSrc.size() + " library R classes");
  }

  // ======================================================================================
  static final class Prep {
    /**
     * Attr names defined by framework-res; an android: name outside this set is removed from
     * copied resources.
     */
    final Set<String> fwAttrs;
    /**
     * API cap compared against each directory's vNN qualifier in copyRes.
     */
    final int fwApi;
    /**
     * Maps a macro name to its trimmed body; collectMacros fills it across all res directories.
     */
    final Map<String, String> macros = new HashMap<>();
    /** styleable name -> framework attrs (newer than framework-res) removed from it */
    final Map<String, Set<String>> removedStyleableAttrs = new TreeMap<>();
    /**
     * Collects the names drop() removed from style items and XML attributes; styleable removals
     * are kept separately.
     */
    final Set<String> removedAttrs = new TreeSet<>();

    Prep(Set<String> fwAttrs, int fwApi) {
      this.fwAttrs = fwAttrs;
      this.fwApi = fwApi;
    }

    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>");
    /**
     * The name may contain dots.
     */
    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    /**
     * The vNN qualifier must be a whole dash-separated segment. values-night-v31 yields 31, while
     * drawable-v31x does not match.
     */
    static final Pattern API = Pattern.compile("(?:^|-)v(\\d+)(?:$|-)");
    /**
     * DOTALL lets a match span a multi-line body, and the lazy .*? stops at the first closing tag.
     * Group 1 is the opening tag, 2 the name, 3 the body and 4 the closing tag.
     */
    static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable\\s+name=\"([^\"]+)\"[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
    /**
     * Matches a self-closing reference such as <attr name="android:textColor"/> together with the
     * whitespace before it, so removing it leaves no blank line.
     */
    static final Pattern FW_ATTR_REF = Pattern.compile("\\s*<attr\\s+name=\"android:([A-Za-z0-9_]+)\"\\s*/>");
    /**
     * Any opening attr tag that names an android: attr, including one with a body.
     */
    static final Pattern FW_ATTR_TAG = Pattern.compile("<attr\\b[^>]*\\bname=\"android:[^\"]+\"[^>]*>");
    /**
     * A one-line style item for an android: attr, with its leading whitespace.
     */
    static final Pattern FW_STYLE_ITEM = Pattern.compile("\\s*<item\\s+name=\"android:([A-Za-z0-9_]+)\"\\s*>[^<]*</item>");
    /**
     * An android:x="..." attribute together with its preceding whitespace; xmlns:android does not
     * match, since its prefix is xmlns.
     */
    static final Pattern FW_XML_ATTR = Pattern.compile("\\s+android:([A-Za-z0-9_]+)=\"[^\"]*\"");
    /**
     * Matches values such as 50% or -12.5%p inside a dimen.
     */
    static final Pattern PERCENT_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>");

    void collectMacros(Path res) throws IOException {
      for (Path f : listFiles(res)) {
        // Only .xml files whose parent directory name starts with values are scanned. A later
        // definition of the same name overwrites an earlier one.
        if (!f.getParent().getFileName().toString().startsWith("values") || !f.toString().endsWith(".xml")) continue;
        Matcher m = MACRO.matcher(Files.readString(f));
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
      }
    }

    void copyRes(Path res, Path out) throws IOException {
      for (Path f : listFiles(res)) {
        Path rel = res.relativize(f);
        // Only files exactly one level down, such as layout/main.xml, are copied; files directly
        // in res or nested deeper are ignored.
        if (rel.getNameCount() != 2) continue;
        String dir = rel.getName(0).toString();
        Matcher api = API.matcher(dir);
        // With fwApi 29, values-v31 and drawable-night-v30 are skipped, while values-v28 is kept.
        if (api.find() && Integer.parseInt(api.group(1)) > fwApi) continue; // e.g. values-v31: needs newer framework
        Path dst = out.resolve(rel);
        Files.createDirectories(dst.getParent());
        // Non-XML files such as PNGs are copied byte for byte.
        if (!f.toString().endsWith(".xml")) {
          Files.copy(f, dst, StandardCopyOption.REPLACE_EXISTING);
          continue;
        }
        String t = Files.readString(f);
        // values() deletes macro definitions before inlineMacros runs, so only references are left
        // to resolve.
        t = dir.startsWith("values") ? values(t) : xml(t);
        t = inlineMacros(t);
        Files.writeString(dst, t);
      }
    }

    /**
     * Each pass replaces every reference, so a macro whose body refers to another macro resolves
     * on the next pass. References still left after five passes stay in the text, and a name that
     * was never collected throws.
     */
    String inlineMacros(String t) {
      for (int i = 0; i < 5 && t.contains("@macro/"); i++) {
        t = MACRO_REF.matcher(t).replaceAll(m -> {
          String v = macros.get(m.group(1));
          if (v == null) throw new IllegalStateException("unknown macro " + m.group(1));
          // quoteReplacement keeps any $ or \ in a macro body literal.
          return Matcher.quoteReplacement(v);
        });
      }
      return t;
    }

    String values(String t) {
      // Definitions are deleted here; their bodies are already in the macros map.
      t = MACRO.matcher(t).replaceAll("");
      // aapt2 shorthand <id name="x"/>  ->  <item type="id" name="x"/>
      t = t.replaceAll("<id(\\s+)name=", "<item type=\"id\"$1name=").replace("</id>", "</item>");
      // aapt2 accepts percentages as <dimen>; aapt 1 wants an explicit fraction item
      t = PERCENT_DIMEN.matcher(t).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
      // framework attrs cannot be (re)declared with a format
      t = FW_ATTR_TAG.matcher(t).replaceAll(m -> Matcher.quoteReplacement(m.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
      // framework attrs newer than framework-res (e.g. android:lStar, API 31)
      t = STYLEABLE.matcher(t).replaceAll(m -> {
        // For each styleable, android: attr references known to framework-res stay. Unknown ones
        // are cut and recorded under the styleable's name, so that rJava can add their ids back.
        String name = m.group(2);
        Matcher a = FW_ATTR_REF.matcher(m.group(3));
        StringBuilder body = new StringBuilder();
        while (a.find()) {
          // appendReplacement copies the text between matches unchanged, so only the matched
          // references are kept or removed.
          if (fwAttrs.contains(a.group(1))) a.appendReplacement(body, Matcher.quoteReplacement(a.group()));
          else {
            removedStyleableAttrs.computeIfAbsent(name, k -> new TreeSet<>()).add(a.group(1));
            a.appendReplacement(body, "");
          }
        }
        a.appendTail(body);
        // The styleable is rebuilt from its opening tag, the filtered body and its closing tag.
        // Quoting is needed because the body may contain $ or \.
        return Matcher.quoteReplacement(m.group(1) + body + m.group(4));
      });
      // Style items for unknown framework attrs are removed and recorded through drop; known ones
      // are kept exactly as they are.
      t = FW_STYLE_ITEM.matcher(t).replaceAll(m -> fwAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : drop(m.group(1)));
      return t;
    }

    String xml(String t) {
      // aapt 1 does not resolve forward @id references; @+id is equivalent and always works
      t = t.replace("\"@id/", "\"@+id/");
      // In layouts and other non-values XML, an android:x attribute missing from framework-res is
      // removed together with its leading whitespace.
      t = FW_XML_ATTR.matcher(t).replaceAll(m -> fwAttrs.contains(m.group(1)) || m.group(1).equals("xmlns") ? Matcher.quoteReplacement(m.group()) : drop(m.group(1)));
      return t;
    }

    /**
     * Records the name and returns the empty replacement, so a replaceAll lambda can both record
     * and delete in one call.
     */
    String drop(String attr) {
      removedAttrs.add(attr);
      return "";
    }
  }

  // ======================================================================================
  static final class Symbols {
    /** "type name" -> value line ("0x7f..." or "{ ... }" or index) */
    final Map<String, String> values = new LinkedHashMap<>();
    /**
     * Maps each "type name" key to its R.txt kind, int or int[]; rJava uses it to tell arrays from
     * scalars.
     */
    final Map<String, String> kinds = new HashMap<>();
    /** styleable array name -> its index symbols ("styleable X_attr"), in file order */
    final Map<String, List<String>> children = new HashMap<>();

    static Symbols read(Path f) throws IOException {
      Symbols s = new Symbols();
      String current = null;
      for (String l : Files.readAllLines(f)) {
        l = l.trim();
        if (l.isEmpty()) continue;
        // An R.txt line reads kind, type, name, value. A limit of four parts keeps an array value
        // like { 0x7f010002, 0x7f010001 } whole, and lines with fewer parts are skipped.
        String[] p = l.split("\\s+", 4);
        if (p.length < 4) continue;
        String key = p[1] + " " + p[2];
        s.values.put(key, p[3]);
        s.kinds.put(key, p[0]);
        if (p[1].equals("styleable")) {
          // An int[] styleable opens a group. Each later styleable line named with that name plus
          // '_' becomes one of its children: int[] styleable Foo followed by int styleable Foo_bar
          // 0 gives Foo the child "styleable Foo_bar".
          if (p[0].equals("int[]")) { current = p[2]; s.children.put(current, new ArrayList<>()); }
          else if (current != null && p[2].startsWith(current + "_")) s.children.get(current).add(key);
        }
      }
      return s;
    }

    /**
     * Integer.decode reads the 0x prefix. "{ 0x7f010002, 0x7f010001 }" gives two ints, and "{ }"
     * gives an empty array.
     */
    static int[] ints(String arr) {
      String body = arr.replace("{", "").replace("}", "").trim();
      if (body.isEmpty()) return new int[0];
      return Arrays.stream(body.split(",")).map(String::trim).mapToInt(x -> Integer.decode(x)).toArray();
    }

    /**
     * The fields and their order come from lib and the values from this merged table. Styleables
     * that lost framework attrs in Prep get rebuilt arrays, and their index fields are recomputed.
     */
    String rJava(String pkg, Symbols lib, Map<String, Set<String>> removed, Map<String, Integer> newerFw) {
      // styleables of this library with framework attrs that aapt could not know: put them back
      Map<String, int[]> arrays = new HashMap<>();
      Map<String, Integer> fixedIndex = new HashMap<>();
      for (String key : lib.values.keySet()) {
        // Only int[] styleables are looked at; the 10 characters of "styleable " are cut off to
        // get the styleable's name.
        if (!key.startsWith("styleable ") || !"int[]".equals(lib.kinds.get(key))) continue;
        String st = key.substring(10);
        String v = values.get(key);
        // A styleable missing from the merged table is left to the second loop, which counts it as
        // missing.
        if (v == null) continue;
        int[] ids = ints(v);
        Set<String> extra = removed.getOrDefault(st, Set.of());
        if (extra.isEmpty()) continue;
        // The removed attrs' ids are appended and the array is sorted by id. For example, merged
        // {20, 30} plus a removed attr with id 10 becomes {10, 20, 30}.
        int[] all = Arrays.copyOf(ids, ids.length + extra.size());
        int i = ids.length;
        for (String a : extra) {
          Integer id = newerFw.get(a);
          // Every removed attr must exist in android.R.attr of androidJar, otherwise generation
          // stops.
          if (id == null) throw new IllegalStateException("android.R.attr." + a + " not in android-all");
          all[i++] = id;
        }
        Arrays.sort(all);
        arrays.put(st, all);
        for (String k : children.getOrDefault(st, List.of())) {
          // Each child's old value indexes the merged array; its new index is where that same id
          // lands after sorting. In the example, old index 0 (id 20) becomes 1.
          int oldIdx = Integer.parseInt(values.get(k));
          fixedIndex.put(k, Arrays.binarySearch(all, ids[oldIdx]));
        }
        // Index fields for re-added attrs take the Styleable_android_attr form, such as
        // Foo_android_textColor.
        for (String a : extra) fixedIndex.put("styleable " + st + "_android_" + a, Arrays.binarySearch(all, newerFw.get(a)));
      }
      // TreeMap orders the nested classes by type name; fields within a type keep lib's R.txt
      // order.
      Map<String, StringBuilder> byType = new TreeMap<>();
      int missing = 0;
      for (String key : lib.values.keySet()) {
        String type = key.substring(0, key.indexOf(' '));
        String name = key.substring(key.indexOf(' ') + 1);
        String kind = lib.kinds.get(key);
        StringBuilder sb = byType.computeIfAbsent(type, k -> new StringBuilder());
        if ("int[]".equals(kind)) {
          int[] arr = arrays.get(name);
          // Rebuilt arrays are printed as 8-digit hex; other arrays reuse the merged text as it
          // is.
          String v = arr != null ? Arrays.stream(arr).mapToObj(x -> String.format("0x%08x", x)).collect(Collectors.joining(", ", "{ ", " }")) : values.get(key);
          if (v == null) { missing++; v = "{ }"; }
          sb.append("    public static final int[] ").append(name).append(" = ").append(v).append(";\n");
        } else {
          // Recomputed styleable indices override the merged values.
          String v = fixedIndex.containsKey(key) ? String.valueOf(fixedIndex.get(key)) : values.get(key);
          if (v == null) { missing++; v = "0"; }
          sb.append("    public static final int ").append(name).append(" = ").append(v).append(";\n");
        }
      }
      // Each type becomes a nested public static final class with a private constructor, such as
      // R.attr.
      StringBuilder j = new StringBuilder("/* generated by build/AndroidResources.java */\npackage " + pkg + ";\n\npublic final class R {\n  private R() {}\n");
      for (Map.Entry<String, StringBuilder> e : byType.entrySet())
        j.append("  public static final class ").append(e.getKey()).append(" {\n    private ").append(e.getKey())
            .append("() {}\n").append(e.getValue()).append("  }\n");
      j.append("}\n");
      if (missing > 0) log(pkg + ": " + missing + " symbols not in the merged table (set to 0)");
      return j.toString();
    }
  }

  // ======================================================================================
  /** public.xml from the hand-written R.java: aapt then assigns exactly these ids. */
  static void writePublicXml(Path rJava, Path appRes, Path out) throws IOException {
    // Comments are stripped first, so commented-out classes or fields are not picked up.
    String src = Files.readString(rJava).replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("//[^\n]*", "");
    Map<String, String> realNames = new HashMap<>(); // Theme_SailInfo -> Theme.SailInfo
    Pattern nameAttr = Pattern.compile("\\bname=\"([^\"]+)\"");
    // Every name="..." in a values XML file is keyed by its field form, with dots and colons
    // turned into underscores. The first file in sorted order wins for duplicate keys.
    for (Path f : listFiles(appRes)) {
      if (!f.toString().endsWith(".xml") || !f.getParent().getFileName().toString().startsWith("values")) continue;
      Matcher m = nameAttr.matcher(Files.readString(f));
      while (m.find()) realNames.putIfAbsent(m.group(1).replace('.', '_').replace(':', '_'), m.group(1));
    }
    // only what the app's res/ holds is pinned: R.java also names resources that no job uses
    Set<String> defined = new HashSet<>();
    Pattern idRef = Pattern.compile("@\\+?id/(\\w+)");
    // A file outside values defines type/basename: layout-land/main.xml gives layout/main, and
    // a.9.png in drawable gives drawable/a. Any @id/x or @+id/x in any XML file defines id/x.
    for (Path f : listFiles(appRes)) {
      String dir = f.getParent().getFileName().toString(), type = dir.split("-")[0], file = f.getFileName().toString();
      if (!type.equals("values")) defined.add(type + "/" + file.substring(0, file.indexOf('.') < 0 ? file.length() : file.indexOf('.')));
      if (!file.endsWith(".xml")) continue;
      Matcher m = idRef.matcher(Files.readString(f));
      while (m.find()) defined.add("id/" + m.group(1));
    }
    // Fields found after one class header and before the next are taken as belonging to that
    // class.
    Pattern cls = Pattern.compile("class\\s+(\\w+)\\s*\\{");
    // Only int fields with a hex literal match; int[] fields fail the whitespace required after
    // int.
    Pattern field = Pattern.compile("int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)\\s*;");
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- generated from " + rJava.getFileName() + " -->\n<resources>\n");
    Matcher c = cls.matcher(src);
    List<int[]> starts = new ArrayList<>();
    List<String> names = new ArrayList<>();
    // starts records the offset just past each class header.
    while (c.find()) { starts.add(new int[] {c.end()}); names.add(c.group(1)); }
    for (int i = 0; i < names.size(); i++) {
      String type = names.get(i);
      // The outer R class and the styleable class are not pinned.
      if (type.equals("R") || type.equals("styleable")) continue;
      int from = starts.get(i)[0], to = i + 1 < names.size() ? starts.get(i + 1)[0] : src.length();
      Matcher f = field.matcher(src.substring(from, to));
      while (f.find()) {
        String n = f.group(1);
        String real = type.equals("id") ? n : realNames.getOrDefault(n, n);
        // A field is kept when type/name was found in the res files. A non-id field is also kept
        // when some values file declares its name; values resources never enter defined.
        if (!defined.contains(type + "/" + n) && (type.equals("id") || !realNames.containsKey(n))) continue;
        // ids normally come from @+id in layouts, which aapt compiles after values: declare them
        if (type.equals("id")) xml.append("  <item type=\"id\" name=\"").append(n).append("\"/>\n");
        // Produces, for example, <public type="string" name="app_name" id="0x7f0f0001"/>, with the
        // hex copied from R.java.
        xml.append("  <public type=\"").append(type).append("\" name=\"").append(real).append("\" id=\"").append(f.group(2)).append("\"/>\n");
      }
    }
    xml.append("</resources>\n");
    Files.writeString(out, xml);
  }

  static Set<String> frameworkAttrs(String aapt, Path fw) throws Exception {
    // Lists framework-res with aapt and keeps attr names in the 0x01 package. A nonzero exit or an
    // empty set stops the build.
    Process p = new ProcessBuilder(aapt, "dump", "resources", fw.toString()).redirectErrorStream(true).start();
    Set<String> s = new HashSet<>();
    Pattern pat = Pattern.compile("spec resource 0x01[0-9a-f]+ android:attr/([A-Za-z0-9_]+):");
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      String l;
      while ((l = r.readLine()) != null) {
        Matcher m = pat.matcher(l);
        if (m.find()) s.add(m.group(1));
      }
    }
    if (p.waitFor() != 0 || s.isEmpty()) fail("cannot list the attrs of " + fw);
    return s;
  }

  /** android.R.attr of the (newer) android-all jar, for framework attrs framework-res lacks. */
  static Map<String, Integer> androidAttrIds(Path androidJar) throws Exception {
    Map<String, Integer> m = new HashMap<>();
    // The null parent keeps lookups to the given jar plus bootstrap classes. Class.forName with
    // false loads android.R$attr without initializing it, and every int field is read as a static
    // value.
    try (URLClassLoader cl = new URLClassLoader(new URL[] {androidJar.toUri().toURL()}, null)) {
      Class<?> c = Class.forName("android.R$attr", false, cl);
      for (java.lang.reflect.Field f : c.getFields())
        if (f.getType() == int.class) m.put(f.getName(), f.getInt(null));
    }
    return m;
  }

  static void javac(List<Path> srcs, Path out) throws IOException {
    if (srcs.isEmpty()) return;
    JavaCompiler jc = ToolProvider.getSystemJavaCompiler();
    Files.createDirectories(out);
    // Compiles in-process to release 11. -implicit:none keeps class files from being generated for
    // sources that are only referenced; errors are captured and passed to fail.
    List<String> a = new ArrayList<>(List.of("-d", out.toString(), "-nowarn", "-encoding", "UTF-8", "--release", "11", "-implicit:none"));
    for (Path p : srcs) a.add(p.toString());
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    int rc = jc.run(null, null, err, a.toArray(new String[0]));
    if (rc != 0) fail("javac of generated R classes failed:\n" + err);
  }

  static String manifestPackage(Path f) throws IOException {
    return Files.isRegularFile(f) ? manifestPackageOf(Files.readString(f)) : null;
  }

  static String manifestPackageOf(String s) {
    // DOTALL and the lazy [^>]*? let the package attribute sit on any line of a multi-line
    // manifest tag, but not past its closing >.
    Matcher m = Pattern.compile("<manifest\\b[^>]*?\\bpackage=\"([^\"]+)\"", Pattern.DOTALL).matcher(s);
    return m.find() ? m.group(1) : null;
  }

  /**
   * The file holds one list joined by the platform path separator (':' on Unix); a missing file
   * gives an empty list.
   */
  static List<Path> readList(Path f) throws IOException {
    if (!Files.isRegularFile(f)) return List.of();
    return Arrays.stream(Files.readString(f).trim().split(File.pathSeparator))
        .map(String::trim).filter(x -> !x.isEmpty()).map(Paths::get).collect(Collectors.toList());
  }

  /**
   * Lists regular files recursively in sorted order, which keeps the fingerprint and copy order
   * stable; a missing directory gives an empty list.
   */
  static List<Path> listFiles(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) return List.of();
    try (Stream<Path> s = Files.walk(dir)) {
      return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
    }
  }

  /**
   * A 1024-byte file gives "1024:" followed by its mtime in milliseconds; a missing path gives
   * "-".
   */
  static String stamp(Path p) throws IOException {
    return Files.exists(p) ? Files.size(p) + ":" + Files.getLastModifiedTime(p).toMillis() : "-";
  }

  interface EntryFilter { boolean accept(String name); }

  /**
   * Parent directories are created as needed, and existing files are overwritten.
   */
  static void unzip(Path zip, Path dest, EntryFilter filter) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      ZipEntry e;
      while ((e = in.getNextEntry()) != null) {
        if (e.isDirectory() || !filter.accept(e.getName())) continue;
        Path out = dest.resolve(e.getName()).normalize();
        // An entry whose normalized path falls outside dest, such as ../x, is skipped.
        if (!out.startsWith(dest)) continue;
        Files.createDirectories(out.getParent());
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /**
   * Reverse path order visits children before their parents, so each directory is empty by the
   * time it is deleted.
   */
  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
    }
  }

  /**
   * Prints to stderr and exits with status 1, so no code after a fail call runs.
   */
  static void fail(String msg) {
    System.err.println("[android-res] ERROR: " + msg);
    System.exit(1);
  }
}
