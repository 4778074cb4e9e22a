/*
 * Declares the app's Dagger component tree: a Singleton root, a service branch, and an
 * activity-retained branch that leads on to activity, view-model, fragment and view components.
 * Each builder module names one subcomponent and binds its Builder to a Hilt builder interface, so
 * Hilt's managers can ask a parent for a child builder through that interface. The component whose
 * module list includes a builder module becomes that child's parent. The entry-point and injector
 * interfaces on each component mark where Hilt or the app's classes read objects out of that
 * component.
 */
package ru.syvano.app;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

import ru.syvano.app.di.DatabaseModule;
import ru.syvano.app.di.NetworkModule;
import ru.syvano.app.di.RepositoryModule;
import ru.syvano.app.service.CallActionReceiver_GeneratedInjector;
import ru.syvano.app.service.ConnectionService_GeneratedInjector;
import ru.syvano.app.service.MilanaFirebaseService_GeneratedInjector;
import ru.syvano.app.ui.auth.AuthViewModel_HiltModules;
import ru.syvano.app.ui.auth.RegisterViewModel_HiltModules;
import ru.syvano.app.ui.broadcast.BroadcastViewModel_HiltModules;
import ru.syvano.app.ui.calls.CallViewModel_HiltModules;
import ru.syvano.app.ui.chat.ChatViewModel_HiltModules;
import ru.syvano.app.ui.city.CityViewModel_HiltModules;
import ru.syvano.app.ui.city.SkyViewModel_HiltModules;
import ru.syvano.app.ui.friends.FriendsViewModel_HiltModules;
import ru.syvano.app.ui.home.HomeViewModel_HiltModules;
import ru.syvano.app.ui.profile.BlockedListViewModel_HiltModules;
import ru.syvano.app.ui.profile.DataExportViewModel_HiltModules;
import ru.syvano.app.ui.profile.PrivacySettingsViewModel_HiltModules;
import ru.syvano.app.ui.profile.ProfileViewModel_HiltModules;
import ru.syvano.app.ui.profile.SettingsViewModel_HiltModules;
import ru.syvano.app.ui.profile.UserProfileViewModel_HiltModules;
import ru.syvano.app.ui.suggestion.SuggestionViewModel_HiltModules;
import ru.syvano.app.ui.viewers.ViewersViewModel_HiltModules;

public final class MilanaApp_HiltComponents {
  /**
   * The private constructor stops outside code from creating the class, which only groups nested
   * types.
   */
  private MilanaApp_HiltComponents() {
  }

  /**
   * Names ServiceC as a subcomponent, so its Builder can be injected wherever this module is
   * installed; SingletonC installs it, which puts services directly under the root.
   */
  @dagger.Module(
      subcomponents = MilanaApp_HiltComponents.ServiceC.class
  )
  interface ServiceCBuilderModule {
    /**
     * Code that asks for a ServiceComponentBuilder gets ServiceC.Builder without knowing the
     * concrete type.
     */
    @Binds
    ServiceComponentBuilder bind(
        MilanaApp_HiltComponents.ServiceC.Builder builder);
  }

  /**
   * Installed in SingletonC, so the retained component is a child of the root and sees every
   * application-wide binding.
   */
  @dagger.Module(
      subcomponents = MilanaApp_HiltComponents.ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(
        MilanaApp_HiltComponents.ActivityRetainedC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC rather than the root, so each activity component can also see
   * the bindings of the retained scope above it.
   */
  @dagger.Module(
      subcomponents = MilanaApp_HiltComponents.ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(
        MilanaApp_HiltComponents.ActivityC.Builder builder);
  }

  /**
   * Also installed in ActivityRetainedC, so view-model components are siblings of the activity
   * component, not its children, and cannot reach activity-scoped objects.
   */
  @dagger.Module(
      subcomponents = MilanaApp_HiltComponents.ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(
        MilanaApp_HiltComponents.ViewModelC.Builder builder);
  }

  /**
   * Installed in ActivityC, so views attached directly to an activity get components under that
   * activity.
   */
  @dagger.Module(
      subcomponents = MilanaApp_HiltComponents.ViewC.class
  )
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(
        MilanaApp_HiltComponents.ViewC.Builder builder);
  }

  /**
   * Installed in ActivityC, which makes each fragment component a child of its activity's
   * component.
   */
  @dagger.Module(
      subcomponents = MilanaApp_HiltComponents.FragmentC.class
  )
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(
        MilanaApp_HiltComponents.FragmentC.Builder builder);
  }

  /**
   * Installed in FragmentC, so views created inside a fragment can see fragment-scoped bindings as
   * well as activity ones.
   */
  @dagger.Module(
      subcomponents = MilanaApp_HiltComponents.ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(
        MilanaApp_HiltComponents.ViewWithFragmentC.Builder builder);
  }

  /**
   * Root component. It combines Hilt's application-context and fragment-context-fix modules with
   * the app's database, network and repository modules, so everything those provide reaches every
   * descendant. Only the retained and service builder modules are installed here, which makes
   * those two the root's direct children. Through the MilanaApp and CallActionReceiver injector
   * interfaces, the application and that receiver are injected straight from the root with no
   * child component.
   */
  @Component(
      modules = {
          ApplicationContextModule.class,
          DatabaseModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          NetworkModule.class,
          RepositoryModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent,
      MilanaApp_GeneratedInjector,
      CallActionReceiver_GeneratedInjector {
  }

  /**
   * Adds only the service scope on top of the root's bindings, since it declares no modules of its
   * own. The two injector interfaces let ConnectionService and MilanaFirebaseService be injected
   * from here.
   */
  @Subcomponent
  @ServiceScoped
  public abstract static class ServiceC implements ServiceComponent,
      GeneratedComponent,
      ConnectionService_GeneratedInjector,
      MilanaFirebaseService_GeneratedInjector {
    /**
     * Hilt's service component manager gets this builder through the
     * ServiceComponentBuilderEntryPoint that SingletonC implements.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * The KeyModule list here and the BindsModule list in ViewModelC name the same seventeen view
   * models, one module each. The lifecycle and SavedStateHandle modules sit at this level, so both
   * activity and view-model children can use them. The activity component manager fetches
   * ActivityC's builder from here through ActivityComponentBuilderEntryPoint.
   */
  @Subcomponent(
      modules = {
          AuthViewModel_HiltModules.KeyModule.class,
          BlockedListViewModel_HiltModules.KeyModule.class,
          BroadcastViewModel_HiltModules.KeyModule.class,
          CallViewModel_HiltModules.KeyModule.class,
          ChatViewModel_HiltModules.KeyModule.class,
          CityViewModel_HiltModules.KeyModule.class,
          DataExportViewModel_HiltModules.KeyModule.class,
          FriendsViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          HomeViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          PrivacySettingsViewModel_HiltModules.KeyModule.class,
          ProfileViewModel_HiltModules.KeyModule.class,
          RegisterViewModel_HiltModules.KeyModule.class,
          SettingsViewModel_HiltModules.KeyModule.class,
          SkyViewModel_HiltModules.KeyModule.class,
          SuggestionViewModel_HiltModules.KeyModule.class,
          UserProfileViewModel_HiltModules.KeyModule.class,
          ViewersViewModel_HiltModules.KeyModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    // Reached through the root's ActivityRetainedComponentBuilderEntryPoint.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * The DefaultViewModelFactories activity module and entry point supply the factory used for view
   * models that this activity requests. MainActivity_GeneratedInjector lets MainActivity be
   * injected from this component.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  @ActivityScoped
  public abstract static class ActivityC implements DefaultViewModelFactories.ActivityEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ActivityComponent,
      GeneratedComponent,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      MainActivity_GeneratedInjector {
    // Built from ActivityRetainedC, which ties each activity component to its retained parent.
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Each BindsModule supplies the binding for one view model, and HiltViewModelFactory reads these
   * bindings through ViewModelFactoriesEntryPoint when it creates a view model.
   */
  @Subcomponent(
      modules = {
          AuthViewModel_HiltModules.BindsModule.class,
          BlockedListViewModel_HiltModules.BindsModule.class,
          BroadcastViewModel_HiltModules.BindsModule.class,
          CallViewModel_HiltModules.BindsModule.class,
          ChatViewModel_HiltModules.BindsModule.class,
          CityViewModel_HiltModules.BindsModule.class,
          DataExportViewModel_HiltModules.BindsModule.class,
          FriendsViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          HomeViewModel_HiltModules.BindsModule.class,
          PrivacySettingsViewModel_HiltModules.BindsModule.class,
          ProfileViewModel_HiltModules.BindsModule.class,
          RegisterViewModel_HiltModules.BindsModule.class,
          SettingsViewModel_HiltModules.BindsModule.class,
          SkyViewModel_HiltModules.BindsModule.class,
          SuggestionViewModel_HiltModules.BindsModule.class,
          UserProfileViewModel_HiltModules.BindsModule.class,
          ViewersViewModel_HiltModules.BindsModule.class
      }
  )
  @ViewModelScoped
  public abstract static class ViewModelC implements HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      ViewModelComponent,
      GeneratedComponent {
    // Built from ActivityRetainedC, since ViewModelCBuilderModule is installed there.
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Declares no modules, so a view component only adds the view scope to what its activity already
   * provides.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewC implements ViewComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * FragmentEntryPoint gives fragments their default view-model factories, and the installed
   * module lets views inside the fragment build ViewWithFragmentC.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  @FragmentScoped
  public abstract static class FragmentC implements DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      FragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Carries the same ViewScoped annotation as ViewC but sits under FragmentC, so a view built here
   * also sees fragment bindings.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }
}
