/*
 * Converts TestingOptions to and from any kotlinx.serialization format by hand, in the shape the
 * serialization plugin produces. The descriptor fixes twelve optional elements by index, and
 * serialize, deserialize and childSerializers all depend on that order. Serialize writes an
 * element only when the format asks for defaults or the value differs from the default written
 * beside it. Deserialize reads elements in fixed order or by index, marks each read in a bit mask,
 * and hands the mask and values to a TestingOptions constructor.
 */
package com.selrolix.mdk.sensor

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
object OptionsSerializer : GeneratedSerializer<TestingOptions> {
  /**
   * The count passed here must equal the number of addElement calls; each element is marked
   * optional, so input may omit any of them.
   */
  override val descriptor: SerialDescriptor = object : PluginGeneratedSerialDescriptor("com.selrolix.mdk.internal.Testing.Options", this@OptionsSerializer, 12) {
    init {
      // Each call's position is the element index used in serialize, deserialize, childSerializers
      // and the seen mask, so reordering these changes the format and breaks the other three.
      addElement("filename", true)
      addElement("code", true)
      addElement("enabled", true)
      addElement("override", true)
      addElement("host", true)
      addElement("port", true)
      addElement("event", true)
      addElement("delay", true)
      addElement("wait", true)
      addElement("mixed", true)
      addElement("bootCommands", true)
      addElement("console", true)
    }
  }

  /**
   * Each check lets the format force defaults through shouldEncodeElementDefault; otherwise only
   * values differing from the literal default are written.
   */
  override fun serialize(encoder: Encoder, value: TestingOptions) {
    var output =encoder.beginStructure(descriptor)
    if ((output.shouldEncodeElementDefault(descriptor, 0)) || value.fileName!="testing.json")
      output.encodeStringElement(descriptor, 0, value.fileName)
    if (( output.shouldEncodeElementDefault(descriptor, 1)) || value.code!=null)
      output.encodeNullableSerializableElement(descriptor, 1, String.serializer(), value.code)
    // Boolean elements with a false default are written only when true.
    if ((output.shouldEncodeElementDefault(descriptor, 2)) || value.enabled)
      output.encodeBooleanElement(descriptor, 2, value.enabled)
    if (( output.shouldEncodeElementDefault(descriptor, 3)) ||  value.allowOverride)
      output.encodeBooleanElement(descriptor, 3, value.allowOverride)
    if (( output.shouldEncodeElementDefault(descriptor, 4)) ||  value.host != "0.0.0.0")
      output.encodeStringElement(descriptor, 4, value.host)
    // For example, with port 3765 and defaults not requested, element 5 is skipped, while port
    // 8080 is written.
    if (( output.shouldEncodeElementDefault(descriptor, 5)) ||  value.port != 3765)
      output.encodeIntElement(descriptor, 5, value.port)
    // FeatureFlags is compared with a freshly built instance via equals.
    if (( output.shouldEncodeElementDefault(descriptor, 6)) ||  value.settings != FeatureFlags())
      output.encodeSerializableElement(descriptor, 6, ConfigSerializer, value.settings)
    if ((output.shouldEncodeElementDefault(descriptor, 7)) || value.timeout !=0L)
      output.encodeLongElement(descriptor, 7, value.timeout)
    if ( (output.shouldEncodeElementDefault(descriptor, 8)) ||value.waitForGo)
      output.encodeBooleanElement(descriptor, 8, value.waitForGo)
    if ((output.shouldEncodeElementDefault(descriptor, 9)) || value.entries != arrayOf<BootCommand>())
      output.encodeSerializableElement(descriptor, 9, TestingOptions.cachedChildSerializers[9].value as SerializationStrategy<Array<BootCommand>>, value.entries)
    if ( (output.shouldEncodeElementDefault(descriptor, 10)) ||  value.bootCommands!=null)
      output.encodeNullableSerializableElement(descriptor, 10, String.serializer(), value.bootCommands)
    // The test is inverted here: logToConsole is written only when false, so its default in this
    // check is true.
    if ( (output.shouldEncodeElementDefault(descriptor, 11)) || !value.logToConsole)
      output.encodeBooleanElement(descriptor,11, value.logToConsole)
    // endStructure has to follow the last element so the encoder can close the structure.
    output.endStructure(descriptor)
  }

  override fun deserialize(decoder: Decoder): TestingOptions {
    var input =decoder.beginStructure(descriptor)
    // Locals follow element indices, but some names differ from the properties: description is
    // code, debug is allowOverride, verbose is waitForGo, tag is bootCommands and active is
    // logToConsole.
    var fileName:String? = null
    var description:String? = null
    var enabled = false
    var debug=false
    var host:String? = null
    var port = 0
    var settings:FeatureFlags? = null
    var timeout= 0L
    var verbose=false
    var entries:Array<BootCommand>? = null
    var tag:String? = null
    var active=false
    // Bit mask of the decoded elements; the constructor fills in defaults for the others
    var seen = 0
    var done = false
    // A format that answers true promises every element in index order, so all twelve are read in
    // turn and every mask bit is set, giving 4095 (0xFFF).
    if (input.decodeSequentially()) {
     fileName=input.decodeStringElement(descriptor, 0)
     // The previous local value is passed as the old value the decoder may reuse.
     description=input.decodeNullableSerializableElement(descriptor, 1, String.serializer(),  description)
     enabled=input.decodeBooleanElement(descriptor,2)
      debug=input.decodeBooleanElement(descriptor,3)
      host=input.decodeStringElement(descriptor,4)
     port=input.decodeIntElement(descriptor, 5)
      settings=input.decodeSerializableElement(descriptor, 6, ConfigSerializer,  settings)
      timeout=input.decodeLongElement(descriptor, 7)
      verbose=input.decodeBooleanElement(descriptor,8)
      entries=input.decodeSerializableElement(descriptor, 9, TestingOptions.cachedChildSerializers[9].value as DeserializationStrategy<Array<BootCommand>>,  entries)
      tag=input.decodeNullableSerializableElement(descriptor, 10, String.serializer(),  tag)
      active=input.decodeBooleanElement(descriptor, 11)
      seen = 4095
    } else {
      // decodeElementIndex yields the next present element's index or DECODE_DONE; each case sets
      // bit (1 shl index), so index 5 sets 0x20.
      while (!done) {
        when (val index = input.decodeElementIndex(descriptor)) {
          CompositeDecoder.DECODE_DONE -> done = true
          // If a key repeats, the later value replaces the earlier one and the bit is simply set
          // again.
          0 -> { fileName = input.decodeStringElement(descriptor, 0); seen = seen or 0x1 }
          1 -> { description = input.decodeNullableSerializableElement(descriptor, 1, String.serializer(), description); seen = seen or 0x2 }
          2 -> { enabled= input.decodeBooleanElement(descriptor, 2); seen = seen or 0x4 }
          3 -> { debug= input.decodeBooleanElement(descriptor, 3); seen = seen or 0x8 }
          4 -> { host = input.decodeStringElement(descriptor, 4); seen = seen or 0x10 }
          5 -> { port = input.decodeIntElement(descriptor, 5); seen = seen or 0x20 }
          6 -> { settings= input.decodeSerializableElement(descriptor, 6, ConfigSerializer, settings); seen = seen or 0x40 }
          7 -> { timeout = input.decodeLongElement(descriptor, 7); seen = seen or 0x80 }
          8 -> { verbose = input.decodeBooleanElement(descriptor, 8); seen = seen or 0x100 }
          9 -> { entries = input.decodeSerializableElement(descriptor, 9, TestingOptions.cachedChildSerializers[9].value as DeserializationStrategy<Array<BootCommand>>, entries); seen = seen or 0x200 }
          10 -> { tag = input.decodeNullableSerializableElement(descriptor, 10, String.serializer(), tag); seen = seen or 0x400 }
          11 -> { active = input.decodeBooleanElement(descriptor, 11); seen = seen or 0x800 }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    // endStructure must run after the last read so the decoder can finish the structure.
    input.endStructure(descriptor)
    // The mask comes first, then values in index order; for input holding only port 9000, seen is
    // 0x20 and every other null, zero or false local is replaced by its default.
    return TestingOptions(seen, fileName, description,enabled, debug, host, port, settings, timeout,verbose,entries,tag,active)
  }

  /**
   * Entries must follow the descriptor's index order; indices 1 and 10 are nullable strings, and
   * index 9 shares the cached serializer from TestingOptions.
   */
  override fun childSerializers(): Array<KSerializer<*>> {
    return arrayOf(String.serializer(), String.serializer().nullable, Boolean.serializer(), Boolean.serializer(), String.serializer(), Int.serializer(), ConfigSerializer,  Long.serializer(), Boolean.serializer(),TestingOptions.cachedChildSerializers[9].value,String.serializer().nullable,Boolean.serializer()) }

}
