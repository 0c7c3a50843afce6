/*
 * Holds a config's id, type and version, and compares, hashes and prints instances by all three
 * fields, so two objects built from the same values are equal and share a hash.
 */
package app.config

class ConfigData(val configId: String, val configType: Int, configVersion: Int) {
   /**
    * Set only through the constructor, since the setter is private.
    */
   var configVersion: Int
      private set

   init {
      this.configVersion = configVersion
   }

   public override fun equals(other: Any?): Boolean {
      return if (this === other)
         true
      else
         if (other is ConfigData && this.configId == other.configId && this.configType == other.configType && this.configVersion == other.configVersion)
            true
         else
            false
   }

   public override fun hashCode(): Int {
      return (this.configId.hashCode() * 31 + this.configType) * 31 + this.configVersion
   }

   public override fun toString(): String {
      return "ConfigData(configId=${this.configId}, configType=${this.configType}, configVersion=${this.configVersion})"
   }
}
