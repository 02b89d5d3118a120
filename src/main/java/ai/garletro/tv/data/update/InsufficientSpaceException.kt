package ai.garletro.tv.data.update

/** Too little free space to stage the APK: [required] bytes declared, [available] bytes free. */
class InsufficientSpaceException(val required: Long, val available: Long) :
    Exception("Not enough free space on the TV to download the update: needs $required bytes, $available available")
