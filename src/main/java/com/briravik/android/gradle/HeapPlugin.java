package com.briravik.android.gradle;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.AppPlugin;
import com.android.build.gradle.api.AndroidSourceSet;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.dsl.BuildType;
import com.android.builder.model.BaseConfig;
import com.android.builder.model.ProductFlavor;
import com.briravik.android.instrumentation.Specs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.gradle.api.Action;
import org.gradle.api.DefaultTask;
import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.UnknownDomainObjectException;
import org.gradle.api.artifacts.ConfigurationContainer;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.logging.LogLevel;
import org.gradle.api.logging.Logger;
import org.gradle.api.plugins.ExtensionAware;
import org.gradle.api.plugins.ExtraPropertiesExtension;
import org.gradle.util.VersionNumber;

/**
 * Instruments Android application variants by appending instrumentation actions to their package
 * tasks. All configuration happens in afterEvaluate, once build types, flavors and variants are
 * known.
 */
public class HeapPlugin implements Plugin<Project> {
  private Project project;
  Logger logger;
  private Path buildToolsDir = null;
  private LogLevel gradlePluginLogLevel = null;
  /**
   * Maps BuildType/ProductFlavor names to boolean values indicating if Heap
   * plugin is enabled for a BuildType/ProductFlavor. If a name is absent, we
   * are agnostic about whether Heap plugin should be enabled or not.
   */
  private Map<String, Boolean> instrumentedBuildTypeNames = new HashMap<>();
  private Map<String, Boolean> instrumentedProductFlavorNames = new HashMap<>();
  /**
   * Keyed by package task, so a single instrumentation action can pick the APK or the AAB factory
   * depending on which task runs it.
   */
  private Map<Task, InstrumentationCommand.Factory> commandFactories = new HashMap<>();

  private void createThirdPartyLicenseTasks(Project project) {
    try {
      URI jar =
          HeapPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI();
      // The code source location has the form "file:/path/plugin.jar", with characters such as
      // spaces percent-encoded, so the path is decoded from the URI.
      try (JarFile jarFile = new JarFile(new File(jar))) {
        Enumeration<JarEntry> jarEntries = jarFile.entries();
        while (jarEntries.hasMoreElements()) {
          JarEntry jarEntry = jarEntries.nextElement();
          // Only file entries whose name starts with "licenses" get a task, and directory entries
          // are skipped.
          if (!jarEntry.getName().startsWith("licenses") || jarEntry.isDirectory()) {
            continue;
          }
          // The task name is "heap" plus each dot-separated part of the file name with its first
          // letter upper-case and the rest lower-case, then "Info". For example, "mit.txt" gives
          // "heapMitTxtInfo".
          String file = new File(jarEntry.getName()).getName();
          String[] split = file.split("\\.");
          StringBuilder taskName = new StringBuilder();
          taskName.append("heap");
          for (String namePart : split) {
            for (int i = 0; i < namePart.toCharArray().length; i++) {
              char c = namePart.toCharArray()[i];
              if (i == 0) {
                taskName.append(Character.toUpperCase(c));
              } else {
                taskName.append(Character.toLowerCase(c));
              }
            }
          }
          taskName.append("Info");
          addPrintResourceTask(project, taskName.toString(), "Print " + file + ".",
              "/" + jarEntry);
        }
      }
    } catch (IOException | URISyntaxException e) {
      logger.warn("Exception creating Heap license tasks: " + e.getMessage());
    }
  }

  private void createNoticeTask(Project project) {
    addPrintResourceTask(project, "heapNotice", "Print NOTICE for Heap licenses.",
        "/NOTICE");
  }

  private void createLicenseTask(Project project) {
    addPrintResourceTask(project, "heapLicense", "Print LICENSE for Heap Android.",
        "/LICENSE");
  }

  /**
   * Registers a task in the "heap" group that prints the classpath resource line by line to
   * standard output, only when the task executes. IO errors are logged as warnings and do not fail
   * the build.
   */
  private void addPrintResourceTask(Project project, String name, String description, String file) {
    DefaultTask task = project.getTasks().create(name, DefaultTask.class);
    task.setGroup("heap");
    task.setDescription(description);
    task.doFirst(ignoredTask -> {
      InputStream stream = HeapPlugin.class.getResourceAsStream(file);
      try (BufferedReader br = new BufferedReader(new InputStreamReader(stream))) {
        String line;
        while ((line = br.readLine()) != null) {
          System.out.println(line);

        }
      } catch (IOException e) {
        logger.warn("Exception printing " + file + ": " + e.getMessage());
      }
    });
  }

  private String getVariantInstantRunTaskName(final ApplicationVariant variant) {
    // substring(8) removes the 8-character "assemble" prefix, so "assembleFreeDebug" gives
    // "generateFreeDebugInstantRunAppInfo". Unlike getPackageTaskName, this method does not check
    // the prefix.
    return "generate" + variant.getAssemble().getName().substring(8) + "InstantRunAppInfo";
  }

  private String getVariantHeapRequirementsTaskName(final ApplicationVariant variant) {
    return "checkHeapRequirementsFor" + variant.getAssemble().getName().substring(8);
  }

  private String getPackageTaskName(final ApplicationVariant variant) {
    // The prefix is checked so that substring(8) removes exactly "assemble". For example,
    // "assembleFreeDebug" gives "packageFreeDebug".
    if (!variant.getAssemble().getName().startsWith("assemble")) {
      throw new IllegalStateException(
          "Unexpected name for assemble task for " + variant.getName() + " variant: "
              + variant.getAssemble().getName());
    }
    return "package" + variant.getAssemble().getName().substring(8);
  }

  private String getPackageBundleTaskName(final ApplicationVariant variant) {
    if (!variant.getAssemble().getName().startsWith("assemble")) {
      throw new IllegalStateException(
          "Unexpected name for assemble task for " + variant.getName() + " variant: "
              + variant.getAssemble().getName());
    }
    // For example, "assembleFreeDebug" gives "packageFreeDebugBundle".
    return "package" + variant.getAssemble().getName().substring(8) + "Bundle";
  }

  private VersionNumber getAndroidGradlePluginVersion() {
    // The version comes from the com.android.tools.build:gradle dependency on the root project's
    // buildscript classpath. If the configuration or the dependency is missing, the result is
    // UNKNOWN. If several match, the first one is used.
    ConfigurationContainer container = project.getRootProject().getBuildscript().getConfigurations();
    if (container == null) {
      return VersionNumber.UNKNOWN;
    }
    try {
      Dependency dependency = (Dependency) container.getByName("classpath").getDependencies()
          .matching(
              dep -> ("com.android.tools.build".equals(dep.getGroup()) && dep.getName().equals("gradle")))
          .toArray()[0];
      return VersionNumber.parse(dependency.getVersion());
    } catch (UnknownDomainObjectException e) {
      logger.warn("Unknown classpath configuration.");
      return VersionNumber.UNKNOWN;
    } catch (ArrayIndexOutOfBoundsException e) {
      logger.warn("Failed to find com.android.tools.build:gradle dependency.");
      return VersionNumber.UNKNOWN;
    }
  }

  private boolean shouldAbortForAndroidGradle3_2() {
    final VersionNumber pluginVersion = getAndroidGradlePluginVersion();
    // Do not abort if the version is unknown.
    if (pluginVersion == VersionNumber.UNKNOWN) {
      return false;
    }
    // Abort for Android Gradle plugin 3.2 and up.
    return (pluginVersion.compareTo(new VersionNumber(3, 2, 0, null)) >= 0);
  }

  private boolean shouldPerformMinSdkVersionCheck() {
    final VersionNumber pluginVersion = getAndroidGradlePluginVersion();
    // Always perform this check if we could not determine the Gradle plugin
    // version.
    if (pluginVersion == VersionNumber.UNKNOWN) {
      // An undetermined version is treated like 3.0 or later, so the minSdkVersion check is run.
      return true;
    }
    // Otherwise only perform it for Android Gradle plugin 3.0 and up.
    return pluginVersion.compareTo(VersionNumber.version(3)) >= 0;
  }

  /**
   * Returns if Heap plugin is enabled for a given variant.
   */
  private boolean isHeapEnabledForVariant(final ApplicationVariant variant, AppExtension appExtension) {
    // A name without an entry counts as false. The build type and flavor results are OR'd, so an
    // explicit false on one side cannot cancel a true on the other.
    boolean heapEnabledForBuildType = instrumentedBuildTypeNames.containsKey(
        variant.getBuildType().getName())
        ? instrumentedBuildTypeNames.get(variant.getBuildType().getName())
        : false;
    // The starting value comes from the defaultConfig entry, which apply only ever stores as true.
    // Any flavor with an explicit setting replaces it.
    boolean heapEnabledForBuildFlavor = instrumentedProductFlavorNames.containsKey(
        getDefaultConfigName(appExtension))
        ? instrumentedProductFlavorNames.get(getDefaultConfigName(appExtension))
        : false;
    // The last of the variant's flavors that has an explicit setting decides
    // the flavor value.
    for (ProductFlavor productFlavor : variant.getProductFlavors()) {
      if (!instrumentedProductFlavorNames.containsKey(productFlavor.getName())) {
        continue;
      }
      heapEnabledForBuildFlavor = instrumentedProductFlavorNames.get(productFlavor.getName());
    }
    // Heap plugin is enabled if either build type or flavor extension property enables it.
    return heapEnabledForBuildType || heapEnabledForBuildFlavor;
  }

  /**
   * Creates a task to check if Heap plugin is enabled for a variant and if the
   * environment is suitable.
   */
  private DefaultTask createPreflightTask(final Project project, final ApplicationVariant variant,
      AppExtension androidExt) {
    // The task reports its outcome through didWork, and the instrumentation action reads it later.
    // didWork is true only if every check below passes, and any failure returns early with false.
    final DefaultTask preflightTask =
        project.getTasks().create(getVariantHeapRequirementsTaskName(variant), DefaultTask.class);
    preflightTask.setGroup("heap");
    preflightTask.setDescription("Run preflight checks for Heap plugin.");
    preflightTask.doFirst(task -> {
      logger.lifecycle("Running preflight checks for Heap...");

      // The "heap" extension is created in apply, so this lookup finds it.
      final boolean overrideOsCheck = project.getExtensions()
          .findByType(HeapPluginExtension.class).getOverrideOsCheck();
      if (!isHeapEnabledForVariant(variant, androidExt)) {
        logger.warn(
            "Heap plugin is applied, but Heap is not enabled for " + variant.getName() +
                " build variant.");
        preflightTask.setDidWork(false);
        return;
      }
      logger.debug("Heap preflight check: Heap plugin is enabled? YES.");

      // overrideOsCheck lets other operating systems continue past this check.
      if (!OsCheck.isMac() && !OsCheck.isLinux() && !overrideOsCheck) {
        logger.warn(
            "Heap Gradle plugin currently runs only on macOS and Linux. Your app has not been instrumented with Heap.");
        preflightTask.setDidWork(false);
        return;
      }
      logger.debug("Heap preflight check: OS is macOS/Linux? YES.");

      if (!shouldPerformMinSdkVersionCheck()) {
        logger.debug("Skipping preflight check for minSdkVersion.");
      } else {
        final int minSdkVersion = variant.getMergedFlavor().getMinSdkVersion().getApiLevel();
        logger.debug("minSdkVersion = " + minSdkVersion);
        // A minSdkVersion of 23 passes; 24 or higher stops instrumentation.
        if (minSdkVersion > 23) {
          logger.warn("Heap Gradle plugin only supports variants with a minimum SDK version <= 23. " +
              variant.getName() + " has a minimum SDK version of " + minSdkVersion + ". " +
              "Your app has not been instrumented with Heap.");
          preflightTask.setDidWork(false);
          return;
        }
        logger.debug("Heap preflight check: minSdkVersion <= 23? YES.");
      }

      // Instant Run is detected only by the presence of the variant's generate...InstantRunAppInfo
      // task.
      final Task instantRunTask = project.getTasks().findByPath(getVariantInstantRunTaskName(variant));
      if (instantRunTask != null) {
        logger.warn(
            "Instant Run detected. Your app has not been instrumented with Heap. " +
                "If you want to test your app with Heap enabled, please disable " +
                "Instant Run.");
        preflightTask.setDidWork(false);
        return;
      }
      logger.debug("Heap preflight check: Instant Run is disabled? YES.");
      preflightTask.setDidWork(true);
    });
    return preflightTask;
  }

  /**
   * Looks for the heap extra property that takes arbitrary key/value pairs.
   * It is used as such:
   *
   * ext {
   * heap = [
   * enabled: false,
   * ]
   * }
   *
   * @return Returns a map lookup of the values set in the ext {} block under
   * the heap extra property.
   */
  private Map<String, Object> getHeapExtraProperty(ExtensionAware ea) {
    ExtraPropertiesExtension extraProps = ea.getExtensions().getExtraProperties();
    Object heapExtraProperty = extraProps.has("heap") ? extraProps.get("heap") : null;
    if (heapExtraProperty != null) {
      // The cast is checked only against Map, so a non-map value fails here. Key and value types
      // are not checked.
      try {
        return (Map<String, Object>) heapExtraProperty;
      } catch (ClassCastException e) {
        throw new HeapGradleException("Extra property \"heap\" must be a map.", e);
      }
    }
    return null;
  }

  /**
   * Looks for an extra property implementing an Extension interface and casts it
   * to a Map in order to look it up to determine if Heap is enabled. Supports
   * ext {} blocks as such:
   *
   * ext {
   * heap = [
   * enabled: false,
   * ]
   * }
   *
   * Currently only support the "enabled" key
   *
   * @return Whether or not Heap is enabled for this BaseConfig
   */
  private boolean isHeapEnabledInExtension(ExtensionAware ea) {
    Map<String, Object> heapExtraProperty = getHeapExtraProperty(ea);

    // A missing key or null value means not enabled. A non-Boolean "enabled" value throws
    // ClassCastException.
    return heapExtraProperty != null && heapExtraProperty.get("enabled") != null &&
        (Boolean) heapExtraProperty.get("enabled");
  }

  /**
   * Looks for an extra property mapped to the key "heap" in order to determine
   * if enabled is false, meaning that heap is disabled for this variant.
   * Supports ext
   * {} pieces such as this:
   *
   * ext {
   * heap = [
   * enabled: false
   * ]
   * }
   *
   * @return Whether or not the extra property explicitly disables Heap
   */
  private boolean isHeapExplicitlyDisabledInExtension(ExtensionAware ea) {
    Map<String, Object> heapExtraProperty = getHeapExtraProperty(ea);
    return heapExtraProperty != null
        && heapExtraProperty.get("enabled") != null
        && !((Boolean) heapExtraProperty.get("enabled"));
  }

  /**
   * Only an explicit true or false creates an entry. Objects without a setting leave the map
   * untouched, which keeps "agnostic" distinct from "disabled".
   */
  private <T extends BaseConfig> void mapHeapExtraPropertiesExtensions(
      final NamedDomainObjectContainer<T> doc,
      final Map<String, Boolean> instrumentedSet) {
    // ext.heap.enabled = true - Is explicitly enabled in the config
    // ext.heap.enabled = false - Is explicitly disabled in the config
    // The absence of a config implies that we are agnostic
    for (T domainObj : doc) {
      if (isHeapEnabledInExtension((ExtensionAware) domainObj)) {
        instrumentedSet.put(domainObj.getName(), true);
      } else if (isHeapExplicitlyDisabledInExtension((ExtensionAware) domainObj)) {
        instrumentedSet.put(domainObj.getName(), false);
      }
    }
  }

  /**
   * Applies the Heap plugin. The plugin processes all variants in
   * afterEvaluate().
   */
  @Override
  public void apply(final Project project) {
    this.project = project;
    this.logger = project.getLogger();
    project.getExtensions().create("heap", HeapPluginExtension.class);
    project.afterEvaluate(new Action<Project>() {
      @Override
      public void execute(final Project project) {
        // Only the application plugin is accepted, because the code below relies on AppExtension
        // and application variants.
        if (!project.getPlugins().hasPlugin(AppPlugin.class)) {
          throw new HeapGradleException("Heap Gradle plugin requires android application plugin");
        }
        gradlePluginLogLevel =
            project.getExtensions().findByType(HeapPluginExtension.class)
                .getGradlePluginLogLevel();


        AppExtension androidExt =
            project.getExtensions().getByType(AppExtension.class);
        // Resolves to <sdk>/build-tools/<buildToolsVersion>, for example ".../build-tools/28.0.3".
        buildToolsDir =
            androidExt.getSdkDirectory().toPath().resolve("build-tools").resolve(androidExt.getBuildToolsVersion());
        // Add a task to print licenses
        createThirdPartyLicenseTasks(project);
        createNoticeTask(project);
        createLicenseTask(project);

        @SuppressWarnings("unchecked")
        final NamedDomainObjectContainer<BuildType> buildTypes =
            (NamedDomainObjectContainer<BuildType>) androidExt.getBuildTypes();
        mapHeapExtraPropertiesExtensions(buildTypes, instrumentedBuildTypeNames);
        @SuppressWarnings("unchecked")
        final NamedDomainObjectContainer<com.android.build.gradle.internal.dsl.ProductFlavor>
            productFlavors =
            (NamedDomainObjectContainer<com.android.build.gradle.internal.dsl.ProductFlavor>)
                androidExt.getProductFlavors();
        mapHeapExtraPropertiesExtensions(productFlavors, instrumentedProductFlavorNames);

        // The defaultConfig is not part of the product flavors, so it is added
        // to instrumentedProductFlavorNames under its own name when enabled.
        if (isHeapEnabledInExtension((ExtensionAware) getDefaultConfig(androidExt))) {
          instrumentedProductFlavorNames.put(getDefaultConfigName(androidExt), true);
        }

        for (final ApplicationVariant variant : androidExt.getApplicationVariants()) {
          DefaultTask preflightTask = createPreflightTask(project, variant, androidExt);

          // The APK package task is required. The bundle task is optional, and without it only the
          // APK is instrumented.
          final DefaultTask packageTask = (DefaultTask) project.getTasks().findByPath(getPackageTaskName(variant));
          if (packageTask == null) {
            throw new HeapGradleException("Could not find " + getPackageTaskName(variant) + ".");
          }
          // This dependency guarantees the preflight task has already set didWork when the
          // appended action runs.
          packageTask.dependsOn(preflightTask);
          commandFactories.put(packageTask, new ApkInstrumentationCommandFactory());

          final DefaultTask packageBundleTask = (DefaultTask) project.getTasks().findByPath(getPackageBundleTaskName(variant));
          if (packageBundleTask != null) {
            packageBundleTask.dependsOn(preflightTask);
            commandFactories.put(packageBundleTask, new AabInstrumentationCommandFactory());
          }

          // These resource values are added to every variant, whether or not Heap is enabled.
          // extPropEnabled is added only to enabled variants.
          variant.resValue("bool", "com.briravik.android.pluginApplied", "true");
          String buildConfigPkgName = variant.getGenerateBuildConfig().getBuildConfigPackageName();
          variant.resValue("string", "com.briravik.android.buildConfigPkgName", buildConfigPkgName);

          if (!isHeapEnabledForVariant(variant, androidExt)) {
            Action<? super Task> warnAction = task -> logger.warn("Heap is not enabled for "
                    + variant.getName() + ": Heap will not capture all events");
            packageTask.doLast(warnAction);
            if (packageBundleTask != null) {
              packageBundleTask.doLast(warnAction);
            }
          } else {
            variant.resValue("bool", "com.briravik.android.extPropEnabled", "true");
            Action<? super Task> instrumentationAction = task -> {
              // If preflight checks failed, then do not perform instrumentation.
              if (!preflightTask.getDidWork()) {
                logger.warn("Heap preflight checks failed for " + variant.getName() + ". Skipping instrumentation.");
                return;
              }
              logger.lifecycle("To print license information included in the Heap Gradle plugin, "
                  + "please run `gradlew tasks` and refer to the \"Heap tasks\" section.");
              final InstrumentationSpecsGenerator specsGenerator =
                  new InstrumentationSpecsGenerator(Specs.SPECS);
              final Path generatedHeapDir = new File(project.getBuildDir() + File.separator + "generated"
                  + File.separator + "heap").toPath();

              // createDirectory creates no parents, so the project build directory must already
              // exist. If the directory appears between the check and the call,
              // FileAlreadyExistsException is raised.
              if (!Files.exists(generatedHeapDir)) {
                try {
                  Files.createDirectory(generatedHeapDir);
                } catch (FileAlreadyExistsException e) {
                  throw new HeapGradleException("generated/heap/ already exists", e);
                } catch (IOException e) {
                  e.printStackTrace();
                  throw new HeapGradleException("Could not create generated/heap/ subdirectory in app"
                          + "/build directory.",
                      e);
                }
              }
              specsGenerator.setOutputFile(generatedHeapDir.resolve("instrumentation_specs.pbtxt"));
              // Resource directories of all source sets are fed in, not only those of this
              // variant.
              for (AndroidSourceSet ss : androidExt.getSourceSets()) {
                for (File dir : ss.getRes().getSrcDirs()) {
                  specsGenerator.addInput(dir);
                }
              }
              specsGenerator.generate();

              // Looked up by the running task, so the same action serves both the APK and the
              // bundle task.
              InstrumentationCommand.Factory commandFactory = commandFactories.get(task);
              InstrumentationCommand instrumentationCommand = commandFactory.createCommand(
                  variant,
                  task,
                  specsGenerator.getOutputFile(),
                  buildToolsDir,
                  getLogLevel());
              instrumentationCommand.run();
            };

            packageTask.doLast(instrumentationAction);
            if (packageBundleTask != null) {
              packageBundleTask.doLast(instrumentationAction);
            }
          }
        }
      }
    });
  }

  private Object getDefaultConfig(AppExtension appExtension) {
    try {
      final Method getDefaultConfig = AppExtension.class.getMethod("getDefaultConfig");
      return getDefaultConfig.invoke(appExtension);
    } catch (ReflectiveOperationException e) {
      throw new HeapGradleException("Failed to get default config from app extension", e);
    }
  }

  private String getDefaultConfigName(AppExtension appExtension) {
    try {
      Object defaultConfig = getDefaultConfig(appExtension);
      Method getName = defaultConfig.getClass().getMethod("getName");
      return (String) getName.invoke(defaultConfig);
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new HeapGradleException("Failed to get default config name from app extension", e);
    }
  }

  /**
   * The log level of com.briravik.android.instrumentation. If user has
   * specified the gradlePluginLogLevel property in their build.gradle, then
   * return that arg. Otherwise, use the Java com.briravik.android.gradle
   * log level (as defined by the log level of the current Gradle job).
   */
  private LogLevel getLogLevel() {
    // Precedence: the extension setting, then the project's logging level, then the level from the
    // Gradle start parameters.
    if (gradlePluginLogLevel != null) {
      return gradlePluginLogLevel;
    }
    // Gradle log levels: ERROR | QUIET | WARNING | LIFECYCLE | INFO | DEBUG
    final LogLevel level = project.getLogging().getLevel();
    if (level != null) {
      return level;
    }
    return project.getGradle().getStartParameter().getLogLevel();
  }
}
