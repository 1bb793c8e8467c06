parcelable android.os.Bundle;
parcelable android.view.InputEvent;
parcelable com.norletor.commondynamiccontentshared.models.WidgetCapability;
